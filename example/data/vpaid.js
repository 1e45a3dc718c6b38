// A small VPAID 2.0 ad unit: plays the video named in its AdParameters ({"video": url}) in the
// player's video slot and reports the VPAID events. Its page is the SDK's vpaid_player.html.
function getVPAIDAd() {
  var subscribers = {}, slot = null, video = null, duration = 3, volume = 1, quartile = 0;
  function fire(name, a, b, c) {
    if (subscribers[name]) subscribers[name].fn.call(subscribers[name].ctx, a, b, c);
  }
  return {
    handshakeVersion: function () { return "2.0"; },
    subscribe: function (fn, name, ctx) { subscribers[name] = { fn: fn, ctx: ctx }; },
    unsubscribe: function (name) { delete subscribers[name]; },
    initAd: function (width, height, viewMode, bitrate, creativeData, environmentVars) {
      slot = environmentVars.slot;
      video = environmentVars.videoSlot;
      try {
        video.src = JSON.parse(creativeData.AdParameters).video;
      } catch (e) {
        fire("AdError", "bad AdParameters: " + e);
        return;
      }
      video.addEventListener("loadedmetadata", function () { duration = video.duration; fire("AdDurationChange"); });
      video.addEventListener("timeupdate", function () {
        var q = Math.floor(4 * video.currentTime / duration);
        if (q > quartile && q < 4) {
          quartile = q;
          fire(["", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile"][q]);
        }
      });
      video.addEventListener("ended", function () { fire("AdVideoComplete"); fire("AdStopped"); });
      video.addEventListener("error", function () { fire("AdError", "video failed"); });
      fire("AdLoaded");
    },
    startAd: function () {
      video.play();
      fire("AdStarted"); fire("AdImpression"); fire("AdVideoStart");
      slot.onclick = function () { fire("AdClickThru", null, null, true); };
    },
    stopAd: function () { if (video) video.pause(); fire("AdStopped"); },
    skipAd: function () { if (video) video.pause(); fire("AdSkipped"); fire("AdStopped"); },
    pauseAd: function () { video.pause(); fire("AdPaused"); },
    resumeAd: function () { video.play(); fire("AdPlaying"); },
    resizeAd: function () {},
    expandAd: function () {},
    collapseAd: function () {},
    getAdLinear: function () { return true; },
    getAdWidth: function () { return slot ? slot.offsetWidth : 0; },
    getAdHeight: function () { return slot ? slot.offsetHeight : 0; },
    getAdExpanded: function () { return false; },
    getAdSkippableState: function () { return false; },
    getAdRemainingTime: function () { return video ? duration - video.currentTime : duration; },
    getAdDuration: function () { return duration; },
    getAdVolume: function () { return volume; },
    setAdVolume: function (v) { volume = v; if (video) video.volume = v; fire("AdVolumeChange"); },
    getAdCompanions: function () { return ""; },
    getAdIcons: function () { return false; }
  };
}
