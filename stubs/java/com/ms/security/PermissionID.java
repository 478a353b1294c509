package com.ms.security;

/**
 * Stand-in for the Microsoft VM's com.ms.security.PermissionID: only the SYSTEM permission that
 * install.SystemTools asserts.
 */
public class PermissionID
{
    public static final PermissionID SYSTEM = new PermissionID();
}
