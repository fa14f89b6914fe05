/*
 * Builds the page-side half of the RFID web bridge as one self-invoking JavaScript string. Each
 * API method returns a Promise that is stored in a pending table under a request id. Native code
 * settles that Promise by calling __rfidBridgeResolve with the same id, and unknown or
 * already-settled ids are ignored. Events travel the other way, through __rfidBridgeEmit, into
 * per-event listener arrays managed by on, off and once. The __installed flag stops a second
 * injection from reinstalling the API. The script dispatches rfidreaderready on window only after
 * RFIDReader has been assigned.
 */
package com.quaveno.helios_sdk.webbridge

// Generates the JavaScript injected into the web page.
// It installs window.RFIDReader and posts every call to the native message handler
// (window.<HANDLER>.postMessage JSON). Native responds via
// window.__rfidBridgeResolve({ requestId, ok, result | error }) and pushes events via
// window.__rfidBridgeEmit({ event, data }).
object RFIDReaderBridgeScript {

    /**
     * Request ids combine Date.now() with a running counter, so the third call at time 1700 gives
     * req_1700_3, and two calls in the same millisecond still differ. If the handler or its
     * postMessage is missing, post deletes the pending entry and rejects at once instead of
     * leaving the Promise waiting. Args default to an empty object. Emit loops over a copy of the
     * listener array, so a once listener that removes itself does not cause the next listener to
     * be skipped. A listener that throws does not stop the rest. off removes every registration of
     * the same callback.
     */
    fun source(handlerName: String): String = """
        (function () {
          if (window.RFIDReader && window.RFIDReader.__installed) { return; }

          var HANDLER = "$handlerName";
          var pending = {};
          var listeners = {};
          var counter = 0;

          function nextId() {
            counter += 1;
            return "req_" + Date.now() + "_" + counter;
          }

          function post(method, args) {
            return new Promise(function (resolve, reject) {
              var requestId = nextId();
              pending[requestId] = { resolve: resolve, reject: reject };
              try {
                if (!window[HANDLER] || typeof window[HANDLER].postMessage !== "function") {
                  throw new Error("RFID native bridge is not available.");
                }
                window[HANDLER].postMessage(JSON.stringify({
                  method: method,
                  args: args || {},
                  requestId: requestId
                }));
              } catch (e) {
                delete pending[requestId];
                reject(e);
              }
            });
          }

          window.__rfidBridgeResolve = function (payload) {
            var entry = pending[payload.requestId];
            if (!entry) { return; }
            delete pending[payload.requestId];
            if (payload.ok) {
              entry.resolve(payload.result);
            } else {
              entry.reject(new Error(payload.error || "Unknown error"));
            }
          };

          window.__rfidBridgeEmit = function (payload) {
            var cbs = listeners[payload.event];
            if (!cbs) { return; }
            cbs.slice().forEach(function (cb) {
              try { cb(payload.data); } catch (e) { /* swallow listener errors */ }
            });
          };

          var api = {
            __installed: true,

            on: function (event, cb) {
              (listeners[event] = listeners[event] || []).push(cb);
              return function () { api.off(event, cb); };
            },
            off: function (event, cb) {
              var cbs = listeners[event];
              if (!cbs) { return; }
              listeners[event] = cbs.filter(function (fn) { return fn !== cb; });
            },
            once: function (event, cb) {
              var remove = api.on(event, function (data) { remove(); cb(data); });
              return remove;
            },

            call: function (method, args) { return post(method, args); }
          };

          var METHODS = [
            "connect", "disconnect", "getState",
            "startDeviceScan", "stopDeviceScan",
            "getCommMode", "setCommMode",
            "getNetworkSSID", "setNetworkSSID",
            "getNetworkPassword", "setNetworkPassword",
            "getAlertNotification", "setAlertNotification",
            "getVersion", "getSerialNumber", "getDeviceName", "setDeviceName",
            "getModel", "getIPv4", "getMac",
            "getBatterySoc", "getBatterySoh", "getBatteryCycles",
            "factoryReset", "reboot", "performOTA",
            "sendRawCmd", "getHWVersion", "getHWSerialNumber", "bootFirmware",
            "singleTagInventory", "startSyncInventory", "getTagBuffer",
            "startAsyncInventory", "stopAsyncInventory",
            "startEXAsyncInventory", "stopEXAsyncInventory",
            "writeTagEPC", "writeTag", "lockTag", "killTag", "readTagMemoryBank",
            "getAntennaPort", "setAntennaPort",
            "getFreqHopping", "setFreqHopping",
            "getRegion", "setRegion", "getTemperature",
            "getReaderConfiguration", "setReaderConfiguration",
            "getSession", "setSession",
            "getTarget", "setTarget",
            "getRFMode", "setRFMode",
            "getQ", "setQ"
          ];

          METHODS.forEach(function (method) {
            api[method] = function (args) { return post(method, args); };
          });

          window.RFIDReader = api;
          window.dispatchEvent(new Event("rfidreaderready"));
        })();
        """.trimIndent()
}
