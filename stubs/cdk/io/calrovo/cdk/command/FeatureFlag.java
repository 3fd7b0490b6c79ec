// Stand-in for the connector framework's FeatureFlag, which can't be had here.
package io.calrovo.cdk.command;

public enum FeatureFlag {
}
