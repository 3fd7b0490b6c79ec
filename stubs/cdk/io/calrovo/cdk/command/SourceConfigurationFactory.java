// Stand-in for the connector framework's SourceConfigurationFactory, which can't be had here.
package io.calrovo.cdk.command;

public interface SourceConfigurationFactory<I, O> {
    O make(I specification);
}
