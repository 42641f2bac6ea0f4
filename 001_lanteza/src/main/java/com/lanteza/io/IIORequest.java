package com.lanteza.io;

public interface IIORequest
{
	public int getState();
	public void setState(int state);
}
