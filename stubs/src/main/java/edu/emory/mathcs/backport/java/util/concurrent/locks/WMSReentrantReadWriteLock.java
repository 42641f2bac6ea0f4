/*
 * Stand-in for an outside class that no package registry serves: a reentrant read/write lock,
 * handed on to java.util.concurrent.locks.ReentrantReadWriteLock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
