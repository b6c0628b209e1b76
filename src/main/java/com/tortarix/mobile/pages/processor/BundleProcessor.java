/*
 * Finishes the top stage's activity with a result that carries the "action" argument, serialized
 * as JSON text under the key "j_result_action", so the receiving screen can run it.
 */
package com.tortarix.mobile.pages.processor;

import android.os.Bundle;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

public class BundleProcessor extends ActionProcessor {
    public BundleProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // If JSONReader returns the null default for a missing "action", the toString call below
        // throws.
        JSONObject action = JSONReader.readJSONObject(args, "action", null);

        Bundle bundle = new Bundle();
        bundle.putString("j_result_action", action.toString());
        ApplicationStack.stack().topStage().getStageActivity().finishWithBundle(Stage.RESULT_WITH_ACTION, bundle);
    }
}
