package com.mellevo.wonderpublish.Utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The one-time code field of the OTP screen: digits only, at most the 6 the server sends.
 */
public class OTPEditText extends AppCompatEditText {

    private static final int OTP_LENGTH = 6;

    public OTPEditText(Context context) {
        super(context);
        init();
    }

    public OTPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OTPEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(OTP_LENGTH)});
    }
}
