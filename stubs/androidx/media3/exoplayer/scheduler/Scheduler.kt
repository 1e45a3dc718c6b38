// Stand-in for androidx.media3.exoplayer.scheduler.Scheduler (media3 is not served): restarts a
// download service once unmet requirements are met. The stand-in checks no requirements, so it is a
// type only (the SDK's service has none).
package androidx.media3.exoplayer.scheduler

interface Scheduler
