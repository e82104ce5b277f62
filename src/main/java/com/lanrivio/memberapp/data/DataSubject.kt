package com.lanrivio.memberapp.data

class DataSubject<T> {
    private val observerList = mutableListOf<DataObserver<T>>()

    @Synchronized
    fun subscribe(observer: DataObserver<T>) {
        // Ignoring duplicates gives each observer exactly one onUpdate per publish.
        if (observerList.contains(observer)) {
            return
        }
        observerList.add(observer)
    }
    @Synchronized
    fun unsubscribe(observer: DataObserver<T>) {
        // Unsubscribing an observer that is not subscribed does nothing.
        if (!observerList.contains(observer)) {
            return
        }
        observerList.remove(observer)
    }

    fun publish(data: T) {
        // Iterates a copy taken under the lock, so observers may subscribe or unsubscribe meanwhile.
        for (observer in synchronized(this) { observerList.toList() }) {
            observer.onUpdate(data)
        }
    }

}
