/*
 * Cordova bridge that receives page actions from JavaScript and passes them to a new PageSupport
 * for dispatch. execute stores the callback and the parsed arguments in fields, then calls a
 * process method that reads those fields, so each call overwrites the previous call's state.
 * pageJump packs a name and an argument object into the shape processAction expects. Other actions
 * take an argument object at index 0 and an optional context at index 1. Success is reported with
 * an empty object or the action's result, and lookup failures are reported with an error message.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;

import java.lang.reflect.InvocationTargetException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends CordovaPlugin{
    /**
     * State for the current execute call, shared with the process methods below.
     */
    JSONObject args;
    JSONObject context;
    Class pageSupportClz;
    String action;
    CallbackContext callback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext){
        callback = callbackContext;
        try {

            pageSupportClz = Class.forName("com.tortarix.mobile.pages.PageSupport");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // pageJump and pageBack are handled before the generic parsing because their arguments
            // are positional; for ["web", {...}] this builds {"action":"web","args":{...}}.
            if(action.equals("pageJump")){
                this.args = new JSONObject();
                this.args.put("action",args.getString(0));
                this.args.put("args",args.getJSONObject(1));
                processAction();
                return true;
            }else if(action.equals("pageBack")){
                pageBack();
                return true;
            }
            // Context is optional, and a missing second argument becomes an empty object so that
            // processActionWithContext can call has() on it.
            if(args.length() > 1){
                context = (JSONObject) args.get(1);
            }else{
                context = new JSONObject();
            }
            // The cast requires index 0 to be a JSON object; the action string read from it is
            // only used in error messages.
            this.args = (JSONObject) args.get(0);
            this.action = this.args.optString("action", null);
            if(action.equals("processAction")){
                processAction();
                return true;
            }else if(action.equals("processActionWithContext")){
                processActionWithContext();
                return true;
            }else if(action.equals("processResultAction")){
                processResultAction();
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.args = new JSONObject();
        }
        // Unrecognised actions and JSON errors end here, and returning false tells Cordova the
        // action was not handled.
        return false;
    }

    private void pageBack() {
        // The stack change is posted to the UI thread, since Cordova calls execute off that
        // thread.
        Application.app.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ApplicationStack.stack().pageBack();
            }
        });
    }

    public void processAction() throws JSONException {
        try{
            new PageSupport().processAction(args);
            callback.success(new JSONObject());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",args));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",args));
        }
    }

    public void processActionWithContext() throws JSONException {
        try {
            new PageSupport().processActionWithContext(args,context);
            callback.success(new JSONObject());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",action));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",action));
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",action));
        }
    }

    /**
     * Unlike processAction, the handler's return value is sent to JavaScript as the success
     * payload.
     */
    public void processResultAction() throws JSONException {
        try{
            JSONObject result = new PageSupport().processResultAction(args);
            callback.success(result);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",action));
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            callback.error(String.format("Action named: %s, not found",action));
        }
    }
}
