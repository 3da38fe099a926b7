// Stand-in for Media3's Player interface (androidx.media3.common.Player, known here as w1.k0_2)
// and its Listener (w1.k0_2.d_2). Listener methods do nothing unless overridden:
// O playback state, Z player error, b0 repeat mode, d video size, f0 tracks, s0 isPlaying.
package w1

interface k0_2 {
    interface d_2 {
        fun O(state: Int) {}

        fun Z(error: i0_2) {}

        fun b0(repeatMode: Int) {}

        fun d(videoSize: y0_2) {}

        fun f0(tracks: u0_2) {}

        fun s0(isPlaying: Boolean) {}
    }
}
