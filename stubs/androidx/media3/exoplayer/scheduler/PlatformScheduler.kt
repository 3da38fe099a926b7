// Stand-in for Media3's androidx.media3.exoplayer.scheduler.PlatformScheduler: a Scheduler over
// JobScheduler with the given job id (this stand-in schedules nothing).
package androidx.media3.exoplayer.scheduler

import android.content.Context

class PlatformScheduler(val context: Context, val jobId: Int) : Scheduler
