// Stand-in for Media3's androidx.media3.exoplayer.scheduler.Scheduler: restarts a download service
// when its requirements are met.
package androidx.media3.exoplayer.scheduler

/**
 * Declares no schedule or cancel, unlike Media3's interface.
 */
interface Scheduler
