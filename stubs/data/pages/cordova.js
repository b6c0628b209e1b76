// Page side of the Cordova bridge: calls the app's _cordovaNative.exec; the app answers with
// cordova.callbackFromNative(callbackId, ok, message).
(function () {
    var callbacks = {}, nextId = 0;
    window.cordova = {
        exec: function (success, fail, service, action, args) {
            var callbackId = service + (++nextId);
            callbacks[callbackId] = { success: success, fail: fail };
            window._cordovaNative.exec(service, action, callbackId, JSON.stringify(args || []));
        },
        callbackFromNative: function (callbackId, ok, message) {
            var cb = callbacks[callbackId];
            delete callbacks[callbackId];
            var fn = cb && (ok ? cb.success : cb.fail);
            if (fn) fn(message);
        }
    };
})();
