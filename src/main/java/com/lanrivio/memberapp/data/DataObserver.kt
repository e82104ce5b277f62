/*
 * Callback type that DataSubject.publish invokes with each published value.
 */
package com.lanrivio.memberapp.data

interface DataObserver<T>{
    fun onUpdate(data: T)
}
