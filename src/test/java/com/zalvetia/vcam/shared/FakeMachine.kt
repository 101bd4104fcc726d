package com.zalvetia.vcam.shared

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * A SharedMachine for tests: every call is recorded by method name with its arguments and answered
 * from [answers] by method name (a Throwable there is thrown), else with the return type's zero
 * value or null.
 */
class FakeMachine(private val answers: Map<String, Any?> = emptyMap()) : InvocationHandler {
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    val machine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedMachine::class.java), this) as SharedMachine

    fun callsOf(name: String) = calls.filter { it.first == name }.map { it.second }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "FakeMachine"
            }
        }
        calls += method.name to (args?.toList() ?: emptyList())
        if (method.name in answers) {
            val answer = answers[method.name]
            if (answer is Throwable) throw answer
            return answer
        }
        return when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            else -> null
        }
    }
}
