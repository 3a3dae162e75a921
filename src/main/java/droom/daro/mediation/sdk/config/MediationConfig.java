/*
 * Declares the integer settings that a mediation configuration must supply, with no defaults or
 * units; ConfigHolder keeps one instance in a public, non-final static field that callers read and
 * may replace.
 */
package droom.daro.mediation.sdk.config;

public interface MediationConfig {
    int getWidth();
    int getHeight();
    int getTimeout();
    int getRetryCount();
    int getMaxAds();
    int getRefreshInterval();
    int getPriority();
    int getColor();
    int getOffset();
    int getFrameRate();
    int getThreshold();
    int getLimit();
    int getPadding();
    int getUpdateDelay();
    int getDepth();
    int getMinSize();
    int getScale();
    int getIndex();
    int getWeight();
    int getHeightLimit();
    int getVersionCode();
    int getLoadTimeout();
    int getGroupId();
    int getBatchSize();

}
