/*
 * Keeps a list of Disposable objects and, on dispose, disposes each one in the order it was added;
 * register just forwards to addDisposable.
 */
package app.player2

class CompositeDisposable : Disposable {
    private val disposables = mutableListOf<Disposable>()

    override fun dispose() {
        disposables.forEach { it.dispose() }
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun register(disposable: Disposable) {
        addDisposable(disposable)
    }

}
