// Stand-in for Media3's AnalyticsCollector (known here as y2.f0_2): an analytics listener the
// player's builder can be given (x); the player tells it what it tells its analytics listeners.
package y2

import h2.AnalyticsListener

interface f0_2 : AnalyticsListener
