// Stands in for an outside class known here only by its short name; what it does is not shown.
// It takes the call and does nothing more.
package ub

object b_2 {
    @JvmStatic
    fun f(value: Int) {}
}
