/*
 * Stand-in for an outside class that no package registry serves: the read/write lock type that
 * the server's code uses beside backport-util-concurrent. It hands on to java.util.concurrent.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends java.util.concurrent.locks.ReadWriteLock
{
}
