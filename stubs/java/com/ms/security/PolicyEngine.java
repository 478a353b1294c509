package com.ms.security;

/**
 * Stand-in for the Microsoft VM's com.ms.security.PolicyEngine. The program runs under its own
 * AllAccessSecurityManager, so every assertion is granted.
 */
public class PolicyEngine
{
    public static void assertPermission(PermissionID id)
    {
    }
}
