/*
 * Builds the model reply for a product string through ModelCommand, using a companion function
 * that needs no instance.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.network.netty.codec.commands.ModelCommand

import org.json.JSONObject

class ModelHandler {
    companion object {
        fun responseToModelQuery(product: String): JSONObject {
            return ModelCommand.buildModelResponse(product)
        }
    }
}
