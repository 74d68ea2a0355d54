/*
 * Wraps a Retrofit callback so a listener hears when a request begins and ends, while subclasses
 * handle the response body. onCallbackBegin fires in the constructor. onResponse or onFailure then
 * runs onSuccess (2xx only), result, which forwards to onCallbackEnd, and finally onComplete. The
 * listener may be null.
 */
package com.zentetor.share.util;

import com.zentetor.api.exception.ExpiredLoginKeyException;
import com.zentetor.api.exception.InvalidLoginKeyException;
import com.zentetor.api.exception.ServiceException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit Callback을 한 번 감싼다.
 */
public class BaseServiceCallback<T> implements Callback<T> {

	protected ServiceCallbackListener serviceCallbackListener;

	public BaseServiceCallback(ServiceCallbackListener serviceCallbackListener) {
		this.serviceCallbackListener = serviceCallbackListener;
		if (this.serviceCallbackListener != null) {
			this.serviceCallbackListener.onCallbackBegin();
		}
	}

	public void result(boolean success, String message, int code, Throwable t) {
		if (serviceCallbackListener != null) {
			serviceCallbackListener.onCallbackEnd(success, message, t);
		}
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		// For a 2xx response onSuccess runs before the listener's end callback; non-2xx responses
		// skip onSuccess but still end and complete.
		if (response.isSuccessful()) {
			onSuccess(response.body());
			result(true, response.message(), response.code(), null);
		} else {
			result(false, response.message(), response.code(), null);
		}
		onComplete();
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// Whatever the exception type, the listener receives failure, the exception's message and
		// the exception itself, with code 0.
		if (t instanceof ExpiredLoginKeyException) {
			result(false, t.getMessage(), 0, t);
		} else if (t instanceof InvalidLoginKeyException) {
			result(false, t.getMessage(), 0, t);
		} else if (t instanceof ServiceException) {
			result(false, t.getMessage(), 0, t);
		} else if (t instanceof IOException) {
			result(false, t.getMessage(), 0, t);
		} else {
			result(false, t.getMessage(), 0, t);
		}
		onComplete();
	}

	public void onSuccess(T response) {
	}
	public void onComplete() {
	}

	public interface ServiceCallbackListener {
		void onCallbackBegin();
		void onCallbackEnd(boolean success, String message, Throwable t);
	}
}
