/*
 * Empty settings object, which gson can build through the public no-argument constructor.
 */
package com.evtatix.inesdk.sdkEntity;

/**
 * Module settings for turning a traffic-type rule map into a rule file (IniUtil.ruleMapToFile);
 * read with gson from the SDK preference "module_config", defaults when that is unset.
 */
public class ModuleFields {

    public ModuleFields() {
    }
}
