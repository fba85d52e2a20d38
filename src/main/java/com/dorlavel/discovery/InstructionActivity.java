package com.dorlavel.discovery;

import android.app.Activity;
import android.os.Bundle;

import com.dorlavel.mgz.cnn.R;

/**
 * The instructions screen: the explanation images in order.
 */
public class InstructionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruction_layout);
    }
}
