/*
 * Closes itself three seconds after creation by posting finish through a Handler on the creating
 * thread.
 */
package com.pelnovio.free.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SleepMode extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    	new Handler().postDelayed(this::finish, 3000);

    }    
    
}
