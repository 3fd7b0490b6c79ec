package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.command.FeatureFlag;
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
import java.util.Set;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MySqlSourceConfigurationFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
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
    String dataChannelMedium;
    dataChannelMedium = (String)super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, beanContext, 1, "${calrovo.connector.data-channel.medium}");
    if (dataChannelMedium == null) {
      defaultsMask |= 0x2;
    }
    List socketPaths = (List)super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, beanContext, 2, "${calrovo.connector.data-channel.socket-paths}");
    if (socketPaths == null) {
      defaultsMask |= 0x4;
    }
    Set featureFlags = (Set)super.getBeansOfTypeForConstructorArgument(resolutionContext, beanContext, 0, ((MethodReference)CONSTRUCTOR).arguments[0].getTypeParameters()[0], null);
    return (MySqlSourceConfigurationFactory)inject(resolutionContext, beanContext, new MySqlSourceConfigurationFactory(featureFlags, dataChannelMedium, socketPaths, defaultsMask, null));
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
    MySqlSourceConfigurationFactory mySqlSourceConfigurationFactory = (MySqlSourceConfigurationFactory)bean;
    return super.inject(resolutionContext, beanContext, bean);
  }

  public $MySqlSourceConfigurationFactory$Definition() {
    this(MySqlSourceConfigurationFactory.class, CONSTRUCTOR);
  }

  protected $MySqlSourceConfigurationFactory$Definition(Class<?> beanType,
      MethodOrFieldReference constructor) {
    super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, TYPE_ARGUMENTS, INFO, new Condition[0], new Condition[0], FAILURE);
  }

  @Override
  public BeanDefinition load() {
    return new $MySqlSourceConfigurationFactory$Definition();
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
      CONSTRUCTOR = new MethodReference(MySqlSourceConfigurationFactory.class, "<init>", new Argument[] { Argument.of(Set.class, "featureFlags", new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false), Argument.of(FeatureFlag.class,"E")), Argument.of(String.class, "dataChannelMedium", new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.data-channel.medium}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.data-channel.medium}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Value")), true, false), null), Argument.of(List.class, "socketPaths", new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.data-channel.socket-paths}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.data-channel.socket-paths}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Value")), true, false), Argument.of(String.class, "E")) }, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Inject", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Inject", Map.of()), Map.of(), false, false));
      TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.command.SourceConfigurationFactory", new Argument[] { Argument.of(MySqlSourceConfigurationSpecification.class, "I"), Argument.of(MySqlSourceConfiguration.class, "O") }, "io.calrovo.integrations.source.mysql.MySqlSourceConfigurationFactory", new Argument[0]);
    } catch (Throwable throwable) {
      FAILURE = throwable;
      CONSTRUCTOR = null;
      TYPE_ARGUMENTS = null;
    } 
    INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
  }
}
