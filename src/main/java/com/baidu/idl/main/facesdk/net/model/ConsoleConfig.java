/*
 * Holds the plan id read by ConsoleConfigManager; it is null until set.
 */
package com.baidu.idl.main.facesdk.net.model;

/**
 * 云端控制台配置（核验方案）
 */
public class ConsoleConfig {

    private String planId;

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }
}
