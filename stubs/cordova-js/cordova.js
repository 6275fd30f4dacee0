// Stand-in for the modified Cordova library, page side (unpacked next to each launchable's
// index.html from assets/cordova.zip): defines window.cordova, whose exec calls the native plugins
// of config.xml through the "_cordovaNative" object the native side adds, lets the native side fire
// document events (pause, resume), and fires deviceready once the page is loaded. A deviceready
// listener added after that is still called.
(function () {
    if (window.cordova) {
        return;
    }

    var deviceReady = false;

    function fireDocumentEvent(type, data) {
        var event = document.createEvent('Events');
        event.initEvent(type, false, false);
        if (data) {
            for (var key in data) {
                event[key] = data[key];
            }
        }
        document.dispatchEvent(event);
    }

    function exec(success, fail, service, action, args) {
        var answer;
        if (!window._cordovaNative) {
            answer = {status: 'error', message: 'No native bridge for ' + service};
        } else {
            try {
                answer = JSON.parse(window._cordovaNative.exec(service, action, JSON.stringify(args || [])));
            } catch (e) {
                answer = {status: 'error', message: String(e)};
            }
        }
        // Callbacks run after exec returns, as with an asynchronous native call.
        setTimeout(function () {
            var callback = answer.status === 'ok' ? success : fail;
            if (typeof callback === 'function') {
                callback(answer.message);
            }
        }, 0);
    }

    var addEventListener = document.addEventListener;
    document.addEventListener = function (type, listener, options) {
        addEventListener.call(document, type, listener, options);
        if (type === 'deviceready' && deviceReady && typeof listener === 'function') {
            setTimeout(function () {
                listener.call(document, {type: 'deviceready'});
            }, 0);
        }
    };

    window.cordova = {
        platformId: 'android',
        exec: exec,
        fireDocumentEvent: fireDocumentEvent
    };

    function ready() {
        deviceReady = true;
        fireDocumentEvent('deviceready');
    }

    if (document.readyState === 'loading') {
        addEventListener.call(document, 'DOMContentLoaded', ready, false);
    } else {
        setTimeout(ready, 0);
    }
})();
