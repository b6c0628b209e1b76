/*
 * Maps action names from the web layer to methods of this class and runs them through reflection.
 * processAction and processResultAction read "action" and "args" and convert the name with
 * generateMethodName. They then look up a public one-argument JSONObject method on a new
 * PageSupport and invoke it; processActionWithContext may push a named session first. Most
 * handlers wrap their arguments in an ActionProcessor and either queue it on the application's
 * async processor or post it to the main handler, so they return before the work is done.
 * processLoadEXIF is the exception and computes its result synchronously.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.processor.BundleProcessor;
import com.tortarix.mobile.pages.processor.CacheJSProcessor;
import com.tortarix.mobile.pages.processor.DispatchEventProcessor;
import com.tortarix.mobile.pages.processor.InstallAppProcessor;
import com.tortarix.mobile.pages.processor.LoadEXIFProcessor;
import com.tortarix.mobile.pages.processor.LoadInfoProcessor;
import com.tortarix.mobile.pages.processor.LocalMessageReadedProcessor;
import com.tortarix.mobile.pages.processor.NetGetProcessor;
import com.tortarix.mobile.pages.processor.NetPostProcessor;
import com.tortarix.mobile.pages.processor.PreloadJSProcessor;
import com.tortarix.mobile.pages.processor.RecordInfoProcessor;
import com.tortarix.mobile.pages.processor.RecordTokenProcessor;
import com.tortarix.mobile.pages.processor.ReportUserNameProcessor;
import com.tortarix.mobile.pages.processor.ResetStackProcessor;
import com.tortarix.mobile.pages.processor.SequenceProcessor;
import com.tortarix.mobile.pages.processor.SettingProcessor;
import com.tortarix.mobile.pages.processor.ShowMessageProcessor;
import com.tortarix.mobile.pages.processor.WebChatProcessor;
import com.tortarix.mobile.pages.processor.WebProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSupport {
    Class<?> pageSupportClz;

    /**
     * Nine aliases map to fixed method names and are compared without regard to case;
     * "NetPostAction" and "net_post" both select processNetPost. Any other name is prefixed as
     * given, so "ResetStack" gives processResetStack, while "resetstack" gives processresetstack,
     * which getMethod does not find because Java method lookup is case-sensitive.
     */
    protected String generateMethodName(String methodName){
        return (methodName.equalsIgnoreCase("web")?"processWeb":
                (methodName.equalsIgnoreCase("net_get")?"processNetGet":
                        (methodName.equalsIgnoreCase("net_post")?"processNetPost":
                                (methodName.equalsIgnoreCase("login")?"processLogin":
                                        (methodName.equalsIgnoreCase("cache_js")?"processCacheJs":
                                                (methodName.equalsIgnoreCase("load_info") ?"processLoadInfo":
                                                        (methodName.equalsIgnoreCase("NetPostAction")?"processNetPost":
                                                                (methodName.equalsIgnoreCase("page_back")?"processPageBack":
                                                                        (methodName.equalsIgnoreCase("preload_js")?"processPreloadJs":
                                                                                String.format("process%s",methodName))))))))));
    }

    /**
     * Reached by the action "ResetStack", and posted to the main handler rather than the
     * background executor.
     */
    public void processResetStack(JSONObject argsValue) {
        runProcessorOnMain(new ResetStackProcessor(argsValue));
    }

    public void processInstallApp(JSONObject argsValue) {
        runProcessor(new InstallAppProcessor(argsValue));
    }

    /**
     * Reached by the action "WeChat", since no alias maps to this name.
     */
    public void processWeChat(JSONObject argsValue) {
        runProcessor(new WebChatProcessor(argsValue));
    }

    /**
     * Throws JSONException if "action" or "args" is missing and NoSuchMethodException for an
     * unmatched name. Exceptions thrown by the handler arrive wrapped in
     * InvocationTargetException, and the handler's return value is discarded.
     */
    public void processAction(JSONObject argsValue) throws IllegalAccessException, InstantiationException, JSONException, NoSuchMethodException, InvocationTargetException {
        String action = argsValue.getString("action");
        JSONObject jsonObject = argsValue.getJSONObject("args");
        try {
            pageSupportClz = Class.forName("com.tortarix.mobile.pages.PageSupport");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Each call uses a new instance, so the pageSupportClz set here is not seen by the invoked
        // handler.
        Object pageSupport = pageSupportClz.newInstance();
        Class[] argsType = new Class[]{JSONObject.class};
        Object[] args = new Object[]{jsonObject};
        // getMethod finds only public methods, so every handler must stay public and take exactly
        // one JSONObject.
        Method actionMethod = pageSupportClz.getMethod(generateMethodName(action),argsType);
        actionMethod.invoke(pageSupport, args);
    }

    /**
     * Uses the same lookup as processAction but returns the handler's result cast to JSONObject; a
     * handler that returns void yields null. processLoadEXIF, reached by the action "LoadEXIF", is
     * the handler here that returns a value.
     */
    public JSONObject processResultAction(JSONObject argsValue) throws IllegalAccessException, InstantiationException, JSONException, NoSuchMethodException, InvocationTargetException {
        String action = argsValue.getString("action");
        JSONObject jsonObject = argsValue.getJSONObject("args");
        try {
            pageSupportClz = Class.forName("com.tortarix.mobile.pages.PageSupport");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Object pageSupport = pageSupportClz.newInstance();
        Class[] argsType = new Class[]{JSONObject.class};
        Object[] args = new Object[]{jsonObject};
        Method actionMethod = pageSupportClz.getMethod(generateMethodName(action),argsType);
        return (JSONObject)actionMethod.invoke(pageSupport, args);
    }

    /**
     * A session is pushed only when context contains "new_session", and "host" is applied only to
     * that new session and ignored otherwise. For example, {"new_session":"s","host":"h"} pushes
     * session s with host h and then dispatches argsValue normally.
     */
    public void processActionWithContext(JSONObject argsValue,JSONObject context) throws JSONException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        String sessionName = null;
        if(context.has("new_session")){
            sessionName = context.getString("new_session");
        }
        if(sessionName != null){
            AppSession session = ApplicationStack.stack().pushAppSessionByName(sessionName);
            if(context.has("host")){
                session.setHost(context.getString("host"));
            }
        }
        processAction(argsValue);
    }

    public void processBundle(JSONObject args) {
        runProcessorOnMain(new BundleProcessor(args));
    }

    public void processRecordInfo(JSONObject args) {
        runProcessor(new RecordInfoProcessor(args));
    }

    public void processShowSetting(JSONObject args) {
        runProcessor(new SettingProcessor(args));
    }

    /**
     * Reached by the action "web" and run on the main handler, unlike the network actions, which
     * go to the async processor.
     */
    public void processWeb(JSONObject args) {
        runProcessorOnMain(new WebProcessor(args));
    }

    /**
     * Runs on the caller's thread and returns its result directly, so it is meant to be called
     * through processResultAction.
     */
    public JSONObject processLoadEXIF(JSONObject args) {
        return (new LoadEXIFProcessor(args)).result();
    }

    public void processRecordToken(JSONObject args) {
        runProcessorOnMain(new RecordTokenProcessor(args));
    }

    public void processDispatchEvent(JSONObject args) {
        runProcessor(new DispatchEventProcessor(args));
    }

    public void processReportUserName(JSONObject args) {
        runProcessor(new ReportUserNameProcessor(args));
    }

    public void processLocalMessageReaded(JSONObject args) {
        runProcessor(new LocalMessageReadedProcessor(args));
    }

    public void processNetPost(JSONObject args) {
        runProcessor(new NetPostProcessor(args));
    }

    public void processNetGet(JSONObject args) {
        runProcessor(new NetGetProcessor(args));
    }

    public void processPreloadJs(JSONObject args) {
        runProcessor(new PreloadJSProcessor(args));
    }

    public void processShowMessage(JSONObject args) {
        runProcessorOnMain(new ShowMessageProcessor(args));
    }

    public void processSequence(JSONObject args) {
        runProcessor(new SequenceProcessor(args));
    }

    public void processCacheJs(JSONObject args) {
        runProcessor(new CacheJSProcessor(args));
    }

    public void processLoadInfo(JSONObject args) {
        runProcessor(new LoadInfoProcessor(args));
    }

    /**
     * Reached by "page_back", and makes the same UI-thread stack call as PagePlugin's own
     * pageBack.
     */
    public void processPageBack(JSONObject args) {
        Application.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationStack.stack().pageBack();
            }
        });
    }

    /**
     * Queues the processor on the application's async processor; the overload below also passes a
     * delay to that executor.
     */
    public void runProcessor(ActionProcessor processor){
        Application.app.getAsyncProcessor().execute(processor);
    }

    public void runProcessor(ActionProcessor processor,long delay){
        Application.app.getAsyncProcessor().execute(processor, delay);
    }

    /**
     * Posts the processor to the application's main-thread handler; in the overload below,
     * Handler.postDelayed takes the delay in milliseconds.
     */
    public void runProcessorOnMain(ActionProcessor processor){
        Application.app.getHandler().post(processor);
    }

    public void runProcessorOnMain(ActionProcessor processor,long delay){
        Application.app.getHandler().postDelayed(processor, delay);
    }
}
