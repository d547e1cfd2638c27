/*
 * Keeps the process role in one static bit mask: bit 1 is sync host, bit 2 is agent, and 3 means
 * both. updateRole only ORs bits in, so roles add up and are never cleared. The enable checks test
 * single bits, while isAgentOnly needs the mask to equal 2 exactly.
 */
package com.i2.dto;

public class RunRole {
    private RunRole() {
    }

    public static final int ROLE_SYNCHOST = 1;
    public static final int ROLE_AGNET = 2;

    public static final int ROLE_SYNCHOSTANDAGENT = 3;

    private static int role;
    public static boolean isSyncHostEnable() {
        boolean ret = false;
        if ((role & ROLE_SYNCHOST) != 0) {
            ret = true;
        }

        return ret;
    }

    public static boolean isAgentEnable() {
        boolean ret = false;
        if ((role & ROLE_AGNET) != 0) {
            ret = true;
        }

        return ret;
    }

    public static boolean isAgentOnly() {
        boolean ret = false;
        if (role == ROLE_AGNET) {
            ret = true;
        }

        return ret;
    }

    public static void updateRole(int role) {
        RunRole.role |= role;
    }
}
