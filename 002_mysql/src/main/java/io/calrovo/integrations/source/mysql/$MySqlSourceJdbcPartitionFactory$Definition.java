package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.read.DefaultJdbcPartitionFactory;
import io.calrovo.cdk.read.DefaultJdbcSharedState;
import io.calrovo.cdk.read.DefaultJdbcStreamState;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.annotation.DefaultImplementation;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MySqlSourceJdbcPartitionFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      Map.of("io.micronaut.context.annotation.Primary", Map.of(), "jakarta.inject.Singleton",
          Map.of()), Map
      .of("jakarta.inject.Qualifier", Map.of(), "jakarta.inject.Scope", Map.of()),
      Map.of("jakarta.inject.Qualifier", Map.of(), "jakarta.inject.Scope", Map.of()), Map
      .of("io.micronaut.context.annotation.DefaultImplementation", Map
          .of("name", micronautLoadClassValue0(), "value", micronautLoadClassValue0()),
          "io.micronaut.context.annotation.Primary", Map.of(), "jakarta.inject.Singleton", Map
          .of()), Map
      .of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Primary"),
          "jakarta.inject.Scope", List
          .of("jakarta.inject.Singleton")), false, false);
  private static Throwable FAILURE;
  private static MethodOrFieldReference CONSTRUCTOR;
  private static Map TYPE_ARGUMENTS;
  private static final PrecalculatedInfo INFO;

  public Object instantiate(BeanResolutionContext resolutionContext,
      BeanContext beanContext) {
    return (MySqlSourceJdbcPartitionFactory)inject(resolutionContext, beanContext, new MySqlSourceJdbcPartitionFactory((
        DefaultJdbcSharedState)super
        .getBeanForConstructorArgument(resolutionContext, beanContext, 0,
        null), (MySqlSourceOperations)super
        .getBeanForConstructorArgument(resolutionContext, beanContext, 1,
        null), (MySqlSourceConfiguration)super
        .getBeanForConstructorArgument(resolutionContext, beanContext, 2,
        null)));
  }

  public Object inject(BeanResolutionContext resolutionContext,
      BeanContext beanContext, Object bean) {
    MySqlSourceJdbcPartitionFactory mySqlSourceJdbcPartitionFactory = (MySqlSourceJdbcPartitionFactory)bean;
    return super.inject(resolutionContext, beanContext, bean);
  }

  static AnnotationClassValue micronautLoadClassValue0() {
    try {
      return new AnnotationClassValue(DefaultJdbcPartitionFactory.class);
    } catch (Throwable throwable) {
      return new AnnotationClassValue("io.calrovo.cdk.read.DefaultJdbcPartitionFactory");
    }
  }

  static AnnotationClassValue micronautLoadClassValue1() {
    try {
      return new AnnotationClassValue(DefaultImplementation.class);
    } catch (Throwable throwable) {
      return new AnnotationClassValue("io.micronaut.context.annotation.DefaultImplementation");
    }
  }

  public $MySqlSourceJdbcPartitionFactory$Definition() {
    this(MySqlSourceJdbcPartitionFactory.class, CONSTRUCTOR);
  }

  protected $MySqlSourceJdbcPartitionFactory$Definition(Class<?> beanType,
      MethodOrFieldReference constructor) {
    super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null,
        TYPE_ARGUMENTS, INFO, new Condition[0], new Condition[0], FAILURE);
  }

  public BeanDefinition load() {
    return new $MySqlSourceJdbcPartitionFactory$Definition();
  }

  public boolean isEnabled(BeanContext beanContext) {
    return true;
  }

  public boolean isEnabled(BeanContext beanContext,
      BeanResolutionContext resolutionContext) {
    return true;
  }

  static {
    try {
      CONSTRUCTOR = new MethodReference(
          MySqlSourceJdbcPartitionFactory.class, "<init>", new Argument[]{Argument
          .of(DefaultJdbcSharedState.class, "sharedState", new DefaultAnnotationMetadata(
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(),
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false,
              false), null), Argument
          .of(MySqlSourceOperations.class, "selectQueryGenerator", new DefaultAnnotationMetadata(
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(),
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false,
              false), null), Argument
          .of(MySqlSourceConfiguration.class, "config", new DefaultAnnotationMetadata(
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(),
              Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false,
              false), null)},
          new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(),
              Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(),
              false, false));
      TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.read.JdbcPartitionFactory", new Argument[]{Argument
          .of(DefaultJdbcSharedState.class, "A"), Argument
          .of(DefaultJdbcStreamState.class, "S"), Argument
          .of(MySqlSourceJdbcPartition.class, "P")},
          "io.calrovo.integrations.source.mysql.MySqlSourceJdbcPartitionFactory", new Argument[0]);
    } catch (Throwable throwable) {
      FAILURE = throwable;
      CONSTRUCTOR = null;
      TYPE_ARGUMENTS = null;
    }
    INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, true, false, false, false, false);
    DefaultAnnotationMetadata.registerAnnotationDefaults(micronautLoadClassValue1(), Map.of());
  }
}
