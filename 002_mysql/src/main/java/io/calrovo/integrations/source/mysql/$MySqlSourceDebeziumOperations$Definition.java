package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kotlin.random.Random;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MySqlSourceDebeziumOperations$Definition extends AbstractInitializableBeanDefinitionAndReference {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      Map.of("jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope", Map.of()),
      Map.of("jakarta.inject.Scope", Map.of()), Map.of("jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
      false, false);

  private static Throwable FAILURE;

  private static MethodOrFieldReference CONSTRUCTOR;

  private static Map TYPE_ARGUMENTS;

  private static final PrecalculatedInfo INFO;

  @Override
  public Object instantiate(BeanResolutionContext resolutionContext, BeanContext beanContext) {
    // bits mark constructor arguments left to their Kotlin defaults
    int defaultsMask = 0;
    Random random = (Random)super.getBeanForConstructorArgument(resolutionContext, beanContext, 2, null);
    if (random == null) {
      defaultsMask |= 0x4;
    }
    return (MySqlSourceDebeziumOperations)inject(resolutionContext, beanContext, new MySqlSourceDebeziumOperations((JdbcConnectionFactory)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0, null), (MySqlSourceConfiguration)super.getBeanForConstructorArgument(resolutionContext, beanContext, 1, null), random, defaultsMask, null));
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
    MySqlSourceDebeziumOperations mySqlSourceDebeziumOperations = (MySqlSourceDebeziumOperations)bean;
    return super.inject(resolutionContext, beanContext, bean);
  }

  public $MySqlSourceDebeziumOperations$Definition() {
    this(MySqlSourceDebeziumOperations.class, CONSTRUCTOR);
  }

  protected $MySqlSourceDebeziumOperations$Definition(Class<?> beanType,
      MethodOrFieldReference constructor) {
    super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, TYPE_ARGUMENTS, INFO, new Condition[0], new Condition[0], FAILURE);
  }

  @Override
  public BeanDefinition load() {
    return new $MySqlSourceDebeziumOperations$Definition();
  }

  @Override
  public boolean isEnabled(BeanContext beanContext) {
    return true;
  }

  @Override
  public boolean isEnabled(BeanContext beanContext,
      BeanResolutionContext resolutionContext) {
    return true;
  }

  static {
    try {
      CONSTRUCTOR = new MethodReference(MySqlSourceDebeziumOperations.class, "<init>", new Argument[] { Argument.of(JdbcConnectionFactory.class, "jdbcConnectionFactory", new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false), null), Argument.of(MySqlSourceConfiguration.class,"configuration", new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false), null), Argument.of(Random.class, "random", new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nullable", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nullable", Map.of()), Map.of(), false, false), null) }, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false));
      TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.read.cdc.CdcPartitionReaderDebeziumOperations", new Argument[] { Argument.of(MySqlSourceCdcPosition.class, "T") }, "io.calrovo.cdk.read.cdc.CdcPartitionsCreatorDebeziumOperations", new Argument[] { Argument.of(MySqlSourceCdcPosition.class, "T") }, "io.calrovo.integrations.source.mysql.MySqlSourceDebeziumOperations", new Argument[0]);
    } catch (Throwable throwable) {
      FAILURE = throwable;
      CONSTRUCTOR = null;
      TYPE_ARGUMENTS = null;
    } 
    INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
  }
}
