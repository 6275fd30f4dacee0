/*
 * aiq-api.js: the page-side half of the native bridges. AiqWebViewClient serves this file to
 * every page that asks for "aiq-api.js".
 *
 * The native side registers one object per bridge (aiqInternalCore, aiqInternalClient, ...) and
 * answers by loading "javascript:aiq._internal.<function>(...)" URLs. This file keeps the
 * callbacks a page hands to a call under ids, passes those ids to the bridge method, and calls
 * the right function when the bridge fires an id. Every value a page gives as an object is sent
 * to the bridge as a JSON string.
 *
 * A call's callbacks are given as { success: fn, failure: fn, error: fn }. Failures are called
 * as failure(message, errorName, connectionFailureDetails).
 */
(function (window) {
    'use strict';

    if (window.aiq && window.aiq._internal) {
        return;
    }

    var aiq = window.aiq = window.aiq || {};
    var internal = aiq._internal = {};

    // id -> { fn, group, persistent }
    var callbacks = {};
    var nextCallbackId = 1;
    // event type -> [{ key, fn }]
    var listeners = {};

    // The native side writes the error of a failure as a bare name (AiqError.format), so each
    // name must exist as a global.
    aiq.errors = {
        IdNotFoundError: 0,
        ConnectionError: 1,
        ResourceNotFoundError: 2,
        NameNotFoundError: 3,
        InvalidArgumentError: 4,
        ContainerError: 5,
        OutOfMemoryError: 6
    };
    for (var errorName in aiq.errors) {
        if (aiq.errors.hasOwnProperty(errorName)) {
            window[errorName] = errorName;
        }
    }

    function bridge(name) {
        return window['aiqInternal' + name];
    }

    // Registers a function and returns its id; '' when there is no function, which the native
    // side takes as "no callback".
    function addCallback(fn, group, persistent) {
        if (typeof fn !== 'function') {
            return '';
        }
        var id = 'aiq' + (nextCallbackId++);
        callbacks[id] = { fn: fn, group: group || [], persistent: !!persistent };
        callbacks[id].group.push(id);
        return id;
    }

    // Registers one call's success, failure and error functions as a group: once one of them
    // fires, the whole group is dropped.
    function addCallbacks(given) {
        given = given || {};
        var group = [];
        return {
            success: addCallback(given.success, group),
            failure: addCallback(given.failure, group),
            error: addCallback(given.error, group)
        };
    }

    function takeCallback(id) {
        var entry = callbacks[id];
        if (entry && !entry.persistent) {
            for (var i = 0; i < entry.group.length; i++) {
                delete callbacks[entry.group[i]];
            }
        }
        return entry;
    }

    function removeCallbacks(ids) {
        for (var i = 0; i < ids.length; i++) {
            delete callbacks[ids[i]];
        }
    }

    // URL-safe Base64 of UTF-8 bytes -> string
    function decode(data) {
        if (!data) {
            return null;
        }
        var base64 = data.replace(/-/g, '+').replace(/_/g, '/');
        while (base64.length % 4) {
            base64 += '=';
        }
        var bytes = window.atob(base64);
        try {
            return decodeURIComponent(escape(bytes));
        } catch (e) {
            return bytes;
        }
    }

    // JSON text -> value; text that is not JSON is returned as it is.
    function parse(text) {
        if (text === null || text === undefined || text === '') {
            return text;
        }
        try {
            return JSON.parse(text);
        } catch (e) {
            return text;
        }
    }

    function json(value) {
        if (value === null || value === undefined) {
            return '';
        }
        return typeof value === 'string' ? value : JSON.stringify(value);
    }

    function text(value) {
        return (value === null || value === undefined) ? '' : String(value);
    }

    // Runs a "javascript:" command the native side queued while the keyboard was shown.
    function runCommand(command) {
        var code = command.indexOf('javascript:') === 0 ? command.substring('javascript:'.length) : command;
        (0, eval)(code);
    }

    // ---- Functions the native side calls ----

    // Payload is Base64 JSON; with convert, an array payload is spread over the arguments.
    internal.fireCallback = function (id, data, persist, convert) {
        var entry = takeCallback(id);
        if (!entry) {
            return;
        }
        var value = parse(decode(data));
        if (convert && Array.isArray(value)) {
            entry.fn.apply(null, value);
        } else {
            entry.fn(value);
        }
    };

    // A success whose result the bridge left with the controller: fetch it by the callback id.
    internal.fireCallbackWithString = function (id, response, status, persist, convert) {
        var entry = takeCallback(id);
        if (!entry) {
            return;
        }
        var stored = bridge('Core') ? bridge('Core').fetchData(id) : null;
        if (stored !== null && stored !== undefined) {
            entry.fn(parse(stored));
        } else {
            entry.fn();
        }
    };

    internal.fireFailureCallback = function (id, data, error, details) {
        var entry = takeCallback(id);
        if (!entry) {
            return;
        }
        var value = parse(decode(data));
        var message = (value && typeof value === 'object' && value.message !== undefined) ? value.message : value;
        entry.fn(message, error, parse(decode(details)));
    };

    // Events of the data sync: key is the document type (document events), the document id
    // (attachment events) or "all"; data is a Base64 JSON array of the listener's arguments.
    internal.triggerEvent = function (eventType, key, data, shouldJoin, shouldValidate) {
        var args = parse(decode(data));
        if (args === null || args === undefined || args === '') {
            args = [];
        } else if (!Array.isArray(args)) {
            args = [args];
        }
        var forAll = !key || key === 'null' || key === 'all';
        var list = (listeners[eventType] || []).slice();
        for (var i = 0; i < list.length; i++) {
            if (forAll || !list[i].key || list[i].key === key) {
                list[i].fn.apply(null, args);
            }
        }
    };

    // The activity is saving its state: hand the page's state to the native side.
    internal.pause = function () {
        var state = '';
        try {
            state = JSON.stringify({
                hash: window.location.hash,
                data: typeof aiq.onPause === 'function' ? aiq.onPause() : null
            });
        } finally {
            bridge('Core').finishPause(state);
        }
    };

    // The activity was recreated: give the page back what it saved at pause.
    internal.resume = function (state) {
        try {
            var saved = parse(state);
            if (saved && typeof aiq.onResume === 'function') {
                aiq.onResume(saved.data);
            }
        } finally {
            bridge('Core').finishResume();
        }
    };

    internal.pollPendingCommands = function () {
        var core = bridge('Core');
        var command;
        while (core && (command = core.getPendingCommand())) {
            runCommand(command);
        }
    };

    // ---- Page API ----

    function on(eventType, key, fn) {
        if (typeof key === 'function') {
            fn = key;
            key = null;
        }
        (listeners[eventType] = listeners[eventType] || []).push({ key: key, fn: fn });
    }

    function off(eventType, fn) {
        var list = listeners[eventType] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (!fn || list[i].fn === fn) {
                list.splice(i, 1);
            }
        }
    }

    aiq.core = {
        log: function (tag, message) {
            bridge('Core').log(text(tag), text(message));
        }
    };

    aiq.client = {
        getInfo: function () {
            return parse(bridge('Client').getInfo());
        },
        closeApp: function () {
            bridge('Client').closeApp();
        },
        setAppTitle: function (title) {
            bridge('Client').setAppTitle(text(title));
        },
        getCurrentUser: function (given) {
            var ids = addCallbacks(given);
            bridge('Client').getCurrentUser(ids.success, ids.failure);
        },
        getSession: function (given) {
            var ids = addCallbacks(given);
            bridge('Client').getSession(ids.success, ids.failure);
        },
        navigationBar: {
            // onClick stays registered for as long as the button lives.
            addButton: function (properties, onClick, given) {
                var ids = addCallbacks(given);
                bridge('Client').addButton(json(properties), ids.success, ids.failure, ids.error,
                    addCallback(onClick, null, true));
            },
            updateButton: function (id, properties, given) {
                var ids = addCallbacks(given);
                bridge('Client').updateButton(text(id), json(properties), ids.success, ids.failure, ids.error);
            },
            deleteButton: function (id, given) {
                var ids = addCallbacks(given);
                bridge('Client').deleteButton(text(id), ids.success, ids.failure, ids.error);
            },
            getButton: function (id, given) {
                var ids = addCallbacks(given);
                bridge('Client').getButton(text(id), ids.success, ids.failure, ids.error);
            },
            getButtons: function (given) {
                var ids = addCallbacks(given);
                bridge('Client').getButtons(ids.success, ids.failure, ids.error);
            },
            clean: function (given) {
                var ids = addCallbacks(given);
                bridge('Client').clean(ids.success, ids.failure, ids.error);
            }
        }
    };

    aiq.context = {
        getLocal: function (key, given) {
            var ids = addCallbacks(given);
            bridge('Context').getLocal(text(key), ids.success, ids.failure, ids.error);
        },
        getGlobal: function (name, given) {
            var ids = addCallbacks(given);
            bridge('Context').getGlobal(text(name), ids.success, ids.failure, ids.error);
        },
        setLocal: function (key, value, given) {
            var ids = addCallbacks(given);
            bridge('Context').setLocal(text(key), json(value), ids.success, ids.failure, ids.error);
        }
    };

    // Document and attachment calls, the same for the synced store (DataSync) and the
    // device-only store (LocalStorage).
    function documentStore(name) {
        return {
            getDocument: function (id, given) {
                var ids = addCallbacks(given);
                bridge(name).getDocument(text(id), ids.success, ids.failure, ids.error);
            },
            getDocuments: function (type, filter, given) {
                var ids = addCallbacks(given);
                bridge(name).getDocuments(text(type), json(filter), ids.success, ids.failure, ids.error);
            },
            createDocument: function (type, fields, given) {
                var ids = addCallbacks(given);
                bridge(name).createDocument(text(type), json(fields), ids.success, ids.failure, ids.error);
            },
            updateDocument: function (id, fields, given) {
                var ids = addCallbacks(given);
                bridge(name).updateDocument(text(id), json(fields), ids.success, ids.failure, ids.error);
            },
            deleteDocument: function (id, given) {
                var ids = addCallbacks(given);
                bridge(name).deleteDocument(text(id), ids.success, ids.failure, ids.error);
            },
            getAttachments: function (id, given) {
                var ids = addCallbacks(given);
                bridge(name).getAttachments(text(id), ids.success, ids.failure, ids.error);
            },
            getAttachment: function (id, attachmentName, given) {
                var ids = addCallbacks(given);
                bridge(name).getAttachment(text(id), text(attachmentName), ids.success, ids.failure, ids.error);
            },
            // descriptor: { name, contentType, resourceUrl }
            createAttachment: function (id, descriptor, given) {
                var ids = addCallbacks(given);
                bridge(name).createAttachment(text(id), json(descriptor), ids.success, ids.failure, ids.error);
            },
            updateAttachment: function (id, attachmentName, descriptor, given) {
                var ids = addCallbacks(given);
                bridge(name).updateAttachment(text(id), text(attachmentName), json(descriptor),
                    ids.success, ids.failure, ids.error);
            },
            deleteAttachment: function (id, attachmentName, given) {
                var ids = addCallbacks(given);
                bridge(name).deleteAttachment(text(id), text(attachmentName), ids.success, ids.failure, ids.error);
            }
        };
    }

    aiq.datasync = documentStore('DataSync');
    aiq.datasync.synchronize = function () {
        bridge('DataSync').synchronize();
    };
    // Events: "document-created", "document-updated", "document-deleted",
    // "document-synchronized", "document-rejected" (key: document type, listener gets the id);
    // "attachment-available", "attachment-unavailable", "attachment-failed",
    // "attachment-synchronized", "attachment-rejected" (key: document id, listener gets the id
    // and the attachment name); "synchronization-complete". Without a key every event of the
    // type reaches the listener.
    aiq.datasync.bind = on;
    aiq.datasync.unbind = off;

    aiq.storage = documentStore('LocalStorage');

    aiq.device = {
        getInfo: function () {
            return parse(bridge('Device').getInfo());
        },
        // The callback gets true when the device is connected.
        getNetworkInfo: function (fn) {
            bridge('Device').getNetworkInfo(addCallback(fn));
        },
        // Event: "connection-status-changed" (listener gets true when the device is connected).
        bind: on,
        unbind: off
    };

    aiq.direct = {
        // descriptor: { endpoint, params, headers, ... }
        call: function (descriptor, given) {
            var ids = addCallbacks(given);
            bridge('Direct').call(json(descriptor), ids.success, ids.failure, ids.error);
        }
    };

    aiq.external = {
        // settings: { latitude, longitude, label, zoom }
        openMap: function (settings, failure) {
            bridge('External').openMap(json(settings), addCallback(failure));
        }
    };

    aiq.imaging = {
        // source: "camera" or "library"; id: the document the image is for, or null
        getImage: function (id, source, given) {
            var ids = addCallbacks(given);
            bridge('Imaging').getImage(text(id), text(source), ids.success, ids.failure, ids.error);
        }
    };

    aiq.intercom = {
        logEvent: function (name) {
            bridge('Intercom').logEvent(text(name));
        }
    };

    aiq.messaging = {
        getMessage: function (id, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getMessage(text(id), ids.success, ids.failure, ids.error);
        },
        getMessages: function (type, withPayload, filter, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getMessages(text(type), !!withPayload, json(filter), ids.success, ids.failure, ids.error);
        },
        getAttachments: function (id, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getAttachments(text(id), ids.success, ids.failure, ids.error);
        },
        getAttachment: function (id, attachmentName, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getAttachment(text(id), text(attachmentName), ids.success, ids.failure, ids.error);
        },
        deleteMessage: function (id, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').deleteMessage(text(id), ids.success, ids.failure, ids.error);
        },
        markMessageAsRead: function (id, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').markMessageAsRead(text(id), ids.success, ids.failure, ids.error);
        },
        // Returns the callback id, which unbind takes back.
        bind: function (event, settings, type, destination, fn) {
            var id = addCallback(fn, null, true);
            bridge('Messaging').bind(text(event), json(settings), text(type), text(destination), id);
            return id;
        },
        bindEvent: function (event, type, fn) {
            var id = addCallback(fn, null, true);
            bridge('Messaging').bindEvent(text(event), text(type), id);
            return id;
        },
        // unbind([ids]) drops those callbacks; unbind(event, settings) those of an event.
        unbind: function (eventOrIds, settings) {
            if (Array.isArray(eventOrIds)) {
                bridge('Messaging').unbind(JSON.stringify(eventOrIds));
                removeCallbacks(eventOrIds);
            } else {
                bridge('Messaging').unbind(text(eventOrIds), json(settings));
            }
        },
        // descriptor: { destination, payload, urgent, expectResponse, ... };
        // attachments: [{ name, contentType, resourceUrl }]
        sendMessage: function (descriptor, attachments, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').sendMessage(json(descriptor), json(attachments || []), ids.success, ids.failure, ids.error);
        },
        getMessageStatus: function (id, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getMessageStatus(text(id), ids.success, ids.failure, ids.error);
        },
        getMessageStatuses: function (destination, filter, given) {
            var ids = addCallbacks(given);
            bridge('Messaging').getMessageStatuses(text(destination), json(filter), ids.success, ids.failure, ids.error);
        },
        // One function gets every outcome.
        clean: function (fn) {
            bridge('Messaging').clean(addCallback(fn));
        }
    };

    // ---- Start ----

    if (bridge('Core')) {
        // The first call marks the API as ready for pause and resume.
        aiq.applicationId = bridge('Core').getApplicationId();
        // Resumes the saved state when the activity was recreated; otherwise ends the startup.
        bridge('Core').beginResume();
        // Bridge answers are queued while the keyboard is shown; fetch them from here.
        window.setInterval(internal.pollPendingCommands, 250);
    }
})(window);
