/*
 * A plain bean for one storage-bucket lifecycle rule. It pairs an identifier, a name, an
 * object-key prefix and an enabled flag with the expiration and transition types from the OBS
 * SDK's LifecycleConfiguration. fastjson writes id and ruleName under the JSON keys rule_id and
 * rule_name, and the other fields keep their own names. Every setter stores the given reference
 * unchanged, so the caller and this object share the same lists and SDK objects. Every field
 * starts as null.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.obs.services.model.LifecycleConfiguration;

import java.util.List;

public class BucketLifecycleRule {
    @JSONField(name = "rule_id")
    protected String id;
    @JSONField(name = "rule_name")
    protected String ruleName;
    protected String prefix;
    /**
     * This is a boxed Boolean, so a rule that was never set reports null rather than false.
     */
    protected Boolean enabled;
    /**
     * Expiration rules for current object versions are held apart from those for noncurrent
     * versions on the next line, mirroring the SDK's split.
     */
    protected LifecycleConfiguration.Expiration expiration;
    protected LifecycleConfiguration.NoncurrentVersionExpiration noncurrentVersionExpiration;
    /**
     * Both transition lists stay null until they are set. The getters return the same list
     * instance, so a change a caller makes to the list is also seen here.
     */
    protected List<LifecycleConfiguration.Transition> transitions;
    protected List<LifecycleConfiguration.NoncurrentVersionTransition> noncurrentVersionTransitions;

    public BucketLifecycleRule() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public LifecycleConfiguration.Expiration getExpiration() {
        return this.expiration;
    }

    public void setExpiration(LifecycleConfiguration.Expiration expiration) {
        this.expiration = expiration;
    }

    public LifecycleConfiguration.NoncurrentVersionExpiration getNoncurrentVersionExpiration() {
        return this.noncurrentVersionExpiration;
    }

    public void setNoncurrentVersionExpiration(LifecycleConfiguration.NoncurrentVersionExpiration noncurrentVersionExpiration) {
        this.noncurrentVersionExpiration = noncurrentVersionExpiration;
    }

    public List<LifecycleConfiguration.Transition> getTransitions() {
        return this.transitions;
    }

    public void setTransitions(List<LifecycleConfiguration.Transition> transitions) {
        this.transitions = transitions;
    }

    public List<LifecycleConfiguration.NoncurrentVersionTransition> getNoncurrentVersionTransitions() {
        return this.noncurrentVersionTransitions;
    }

    public void setNoncurrentVersionTransitions(List<LifecycleConfiguration.NoncurrentVersionTransition> noncurrentVersionTransitions) {
        this.noncurrentVersionTransitions = noncurrentVersionTransitions;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
