/*
 * Returns the Firebase Cloud Messaging registration token to JavaScript as {token}. The call
 * resolves later, inside the task's completion listener. It is rejected if the task fails or
 * returns a null token.
 */
package org.jalvera.tracktimer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "ChatPush")
public class ChatPushPlugin extends Plugin {

    @PluginMethod
    public void getToken(PluginCall call) {
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    call.reject("Unable to get Firebase Messaging token", task.getException());
                    return;
                }

                JSObject response = new JSObject();
                response.put("token", task.getResult());
                call.resolve(response);
            });
    }
}
