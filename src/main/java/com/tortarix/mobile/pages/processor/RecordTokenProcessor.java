/*
 * Copies a token and a CSRF value from the action arguments into the current app session, each
 * only when its key is present. When a "done" object is given, it also finishes the top stage's
 * activity and passes that object's JSON text back as the result action.
 */
package com.tortarix.mobile.pages.processor;

import android.os.Bundle;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

/**
 * 记录Token到当前的会话中
 */
public class RecordTokenProcessor extends ActionProcessor {
    public RecordTokenProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String token = readStringFromArgs("token", null);
        if ( token != null )
        {
            ApplicationStack.stack().currentAppSession().setNewToken(token);
        }

        String csrf = readStringFromArgs("csrf", null);
        if ( csrf != null )
        {
            ApplicationStack.stack().currentAppSession().setNewCSRF(csrf);
        }

        // This step runs last, so the session already holds any new token and CSRF by the time the
        // activity is finished.
        JSONObject done = readJSONObjectFromArgs("done", null );
        if ( done != null )
        {
            Bundle bundle = new Bundle();
            bundle.putString("j_result_action", done.toString() );
            ApplicationStack.stack().topStage().getStageActivity().finishWithBundle(Stage.RESULT_WITH_ACTION, bundle);
        }
    }
}
