/* Replaces navigator.geolocation with the native location helper: each request goes through
   cordova.exec to the "Geolocation" plugin, which answers with the backend's latest fix. */
(function(geo) {
    var watches = {}, next = 0;
    function locate(success, error) {
        cordova.exec(function(p) {
            success({
                coords: {
                    latitude: p.latitude, longitude: p.longitude,
                    altitude: (p.altitude === undefined ? null : p.altitude),
                    accuracy: p.accuracy, altitudeAccuracy: null, heading: null, speed: p.velocity
                },
                timestamp: new Date(String(p.timestamp).replace(' ', 'T')).getTime()
            });
        }, function(message) {
            if (error) {
                error({code: 2, message: message});
            }
        }, "Geolocation", "getLocation", []);
    }
    geo.getCurrentPosition = function(success, error, options) {
        locate(success, error);
    };
    geo.watchPosition = function(success, error, options) {
        var id = ++next;
        locate(success, error);
        watches[id] = setInterval(function() { locate(success, error); }, 5000);
        return id;
    };
    geo.clearWatch = function(id) {
        clearInterval(watches[id]);
        delete watches[id];
    };
})(navigator.geolocation);
