/*
 * Stand-in for the Open Measurement service script (omsdk_v1); it is not that service. It keeps
 * the state the SDK's session sends (OmAdSession.script calls startSession, publish and
 * finishSession through evaluateJavascript) and hands each event to the verification scripts
 * that registered with omsdk.addEventListener(vendorKey, callback).
 * An event is { type, timestamp, data }; the sessionStart event's data holds the partner, the
 * ad session type, the verifications (vendorKey, resourceUrl, verificationParameters) and the
 * device volume.
 */
var omsdk = (function () {
  var state = { started: false, finished: false, session: null, last: {} };
  var events = [];
  var listeners = [];

  function deliver(listener, event) {
    try {
      listener.callback(event);
    } catch (e) {
      console.error("verification listener " + listener.vendorKey + ": " + e);
    }
  }

  function dispatch(type, data) {
    var event = { type: type, timestamp: Date.now(), data: data };
    events.push(event);
    listeners.forEach(function (listener) { deliver(listener, event); });
  }

  return {
    state: state,

    startSession: function (data) {
      state.started = true;
      state.session = data;
      dispatch("sessionStart", data);
    },

    publish: function (type, data) {
      state.last[type] = data;
      dispatch(type, data);
    },

    finishSession: function () {
      state.finished = true;
      dispatch("sessionFinish", null);
    },

    // For verification scripts: the callback gets the events sent so far, then each new one.
    addEventListener: function (vendorKey, callback) {
      var listener = { vendorKey: vendorKey, callback: callback };
      listeners.push(listener);
      events.forEach(function (event) { deliver(listener, event); });
    }
  };
})();
