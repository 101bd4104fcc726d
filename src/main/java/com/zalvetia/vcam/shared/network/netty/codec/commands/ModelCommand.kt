/*
 * Builds and reads the "Model" reply, which carries the product name as a plain string under KEY.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class ModelCommand(val json: JSONObject) {
    companion object {
        const val KEY = "Model"

        fun isModelResponse(json: JSONObject): Boolean {

            return json.has(KEY)
        }

        fun buildModelResponse(product: String): JSONObject {
            val rs = JSONObject()

            rs.put(KEY, product)

            return rs
        }
    }

    fun getModelName(): String {
        // getString throws if the Model field is missing, so check it with isModelResponse first.
        return json.getString("Model")
    }
}
