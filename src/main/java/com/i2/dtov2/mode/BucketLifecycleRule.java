/*
 * Mirrors an OBS bucket lifecycle rule as a plain object that Jackson and fastjson can read and
 * write, with nested classes for expiration, noncurrent-version expiration and the two kinds of
 * storage-class transition. The converting constructor copies each part of an OBS SDK rule into
 * these classes, while the no-argument constructors and setters let the same shapes be filled from
 * JSON. Both JSON libraries use the keys rule_id and rule_name for the id and the name.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obs.services.model.LifecycleConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**  桶生命周期策略类 */
public class BucketLifecycleRule {

    /** 规则id */
    @JsonProperty("rule_id")
    @JSONField(name = "rule_id")
    protected String id;

    /**
     * Display name of the rule; the converting constructor fills it with the same value as id.
     */
    @JsonProperty("rule_name")
    @JSONField(name = "rule_name")
    protected String ruleName;

    /** 前缀 */
    protected String prefix;

    /** 状态 */
    protected Boolean enabled;

    /** 过期规则类 删除当前版本数据 */
    protected DtoExpiration expiration;

    /** 删除非当前版本对象 */
    protected DtoNoncurrentVersionExpiration noncurrentVersionExpiration;

    /** 设定当前版本数据过期后转换成低频访问或归档存储的实现类 */
    protected List<DtoTransition> transitions;

    /** 设定非当前版本数据过期后转换成低频访问或归档存储的实现类 */
    protected List<DtoNoncurrentVersionTransition> noncurrentVersionTransitions;

    public BucketLifecycleRule() {}

    /**
     * Expiration parts stay null when the OBS rule has none, while both transition lists are
     * always created and are left empty when the source lists are empty; the source lists
     * themselves must be non-null or forEach throws NullPointerException.
     */
    public BucketLifecycleRule(LifecycleConfiguration.Rule obsRule) {
        this.id = obsRule.getId();
        this.ruleName = obsRule.getId();
        this.prefix = obsRule.getPrefix();
        this.enabled = obsRule.getEnabled();
        if (obsRule.getExpiration() != null) {
            expiration = new DtoExpiration(obsRule.getExpiration());
        }

        if (obsRule.getNoncurrentVersionExpiration() != null) {
            noncurrentVersionExpiration = new DtoNoncurrentVersionExpiration(obsRule.getNoncurrentVersionExpiration());
        }

        // Each OBS transition becomes its own DtoTransition, keeping the source order.
        transitions = new ArrayList<>();
        obsRule.getTransitions().forEach(transition -> {
            transitions.add(new DtoTransition(transition));
        });

        noncurrentVersionTransitions = new ArrayList<>();
        obsRule.getNoncurrentVersionTransitions().forEach(transition -> {
            noncurrentVersionTransitions.add(new DtoNoncurrentVersionTransition(transition));
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public DtoExpiration getExpiration() {
        return expiration;
    }

    public void setExpiration(DtoExpiration expiration) {
        this.expiration = expiration;
    }

    public DtoNoncurrentVersionExpiration getNoncurrentVersionExpiration() {
        return noncurrentVersionExpiration;
    }

    public void setNoncurrentVersionExpiration(
            DtoNoncurrentVersionExpiration noncurrentVersionExpiration) {
        this.noncurrentVersionExpiration = noncurrentVersionExpiration;
    }

    public List<DtoTransition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<DtoTransition> transitions) {
        this.transitions = transitions;
    }

    public List<DtoNoncurrentVersionTransition> getNoncurrentVersionTransitions() {
        return noncurrentVersionTransitions;
    }

    public void setNoncurrentVersionTransitions(
            List<DtoNoncurrentVersionTransition> noncurrentVersionTransitions) {
        this.noncurrentVersionTransitions = noncurrentVersionTransitions;
    }

    /**
     * Deletion of current versions, either at a fixed date or a number of days after last
     * modification; days is 0 when not set.
     */
    public static class DtoExpiration {
        /** 对数据设定执行删除操作的日期和时间 */
        private Date date;

        /** 对象最后一次修改后，多少天被删除 */
        private int days;

        public DtoExpiration() {}

        /**
         * The source expiration must be non-null; the caller checks this before calling.
         */
        public DtoExpiration(LifecycleConfiguration.Expiration obsExpiration) {
            this.date = obsExpiration.getDate();
            this.days = obsExpiration.getDays();
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }
    }

    /**
     * Holds only a day count; the converting constructor copies it and nothing else.
     */
    public static class DtoNoncurrentVersionExpiration {
        /** 对于非当前版本的对象，多少天删除。 */
        private int days;

        public DtoNoncurrentVersionExpiration() {}
        public DtoNoncurrentVersionExpiration(LifecycleConfiguration.NoncurrentVersionExpiration obsNoncurrentVersionExpiration) {
            days = obsNoncurrentVersionExpiration.getDays();

        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }
    }

    /**
     * Move of current versions to another storage class, at a date or after a number of days.
     */
    public static class DtoTransition {
        /** 数据转换成低频访问或归档存储的执行操作的时间 */
        private Date date;

        /** 对象最后一次修改后，多少天转换到低频访问或归档存储 */
        private int days;

        /** 数据迁移到的存储类型 */
        private String storageClass;

        public DtoTransition() {}

        public DtoTransition(LifecycleConfiguration.Transition obsTransition) {
            date = obsTransition.getDate();
            days = obsTransition.getDays();
            // The storage class is kept as the string from getCode(), so getObjectStorageClass()
            // must not return null here.
            storageClass = obsTransition.getObjectStorageClass().getCode();
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public String getStorageClass() {
            return storageClass;
        }

        public void setStorageClass(String storageClass) {
            this.storageClass = storageClass;
        }
    }

    /**
     * Move of noncurrent versions to another storage class after a number of days; there is no
     * date form.
     */
    public static class DtoNoncurrentVersionTransition {

        /** 对于非当前版本的对象，多少天转换为低频访问或归档存储。 */
        private int days;
        /** 数据迁移到的存储类型 */
        private String storageClass;

        public DtoNoncurrentVersionTransition() {}

        /**
         * As with DtoTransition, the storage class is stored as its code string and must be
         * present on the source.
         */
        public DtoNoncurrentVersionTransition(LifecycleConfiguration.NoncurrentVersionTransition obsNoncurrentVersionTransition) {
            this.days = obsNoncurrentVersionTransition.getDays();
            this.storageClass = obsNoncurrentVersionTransition.getObjectStorageClass().getCode();
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public String getStorageClass() {
            return storageClass;
        }

        public void setStorageClass(String storageClass) {
            this.storageClass = storageClass;
        }
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

}
