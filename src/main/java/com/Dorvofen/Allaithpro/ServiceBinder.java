package com.Dorvofen.Allaithpro;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	/**
	 * This returns the service instance itself, so calls reach it within the process.
	 */
	public T getService()
	{
		return service;
	}
}
