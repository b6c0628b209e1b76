/*
 * Implemented by activities that host recording controls, exposing their view groups and a
 * context.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.view.ViewGroup;

public interface IAudioableActivity {
    
   public ViewGroup getRootViewGroup();
   
   public ViewGroup getContentViewGroup();
   
   public Context getAllocatableContext();
}
