/*
 * Handles Retrofit responses for APIs whose body carries its own success flag, reporting through
 * the inherited result, onSuccess and onComplete hooks. It also offers a helper that turns a
 * failed result into a toast.
 */
package com.zentetor.share.util;

import android.content.Context;
import android.widget.Toast;

import com.zentetor.api.exception.ExpiredLoginKeyException;
import com.zentetor.api.exception.InvalidLoginKeyException;
import com.zentetor.api.exception.ServiceException;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.common.R;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class ServiceCallback<T extends ServiceResponse<?>> extends BaseServiceCallback<T> {
    public ServiceCallback(ServiceCallbackListener listener) {
        super(listener);
    }

    // 서버 응답 처리
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // There are three outcomes. HTTP success with body.success true calls onSuccess and then
        // result(true); body.success false reports the body's message; an HTTP error reports the
        // status message. onComplete runs after any of them.
        if (response.isSuccessful()) {
            // 정상 응답이어도 처리에 실패하면 success가 false로 넘어온다.
            T body = response.body();
            if (body.success) {

                this.onSuccess(body);
                result(true, response.message(), response.code(), null);
            }
            else {
                result(false, body.message, response.code(), null);
            }
        }
        else {
            result(false, response.message(), response.code(), null);
        }
        this.onComplete();
    }

    public static void toastCallback(Context context, boolean result, String message, Throwable t) {
        if (!result) {
            // The checks run in this order, so a throwable that matches several types gets the
            // first message. Login key errors use fixed strings, while service and unknown errors
            // show the given message.
            if (t instanceof ExpiredLoginKeyException) {
                Toast.makeText(context, R.string.service_exception_expired_login_key, Toast.LENGTH_SHORT).show();
            } else if (t instanceof InvalidLoginKeyException) {
                Toast.makeText(context, R.string.service_exception_invalid_login_key, Toast.LENGTH_SHORT).show();
            } else if (t instanceof ServiceException) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else if (t instanceof IOException) {
                Toast.makeText(context, R.string.service_exception_io, Toast.LENGTH_SHORT).show(); // IOException
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
