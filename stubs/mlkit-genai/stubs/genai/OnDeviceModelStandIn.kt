/*
 * Stand-in for the on-device language model that ML Kit GenAI runs (a host that isn't here). The
 * app hands it a prompt and the schema of the answer it wants; whoever plays the model (a test or
 * a run) sets [answer], which returns the model's structured answer as JSON text. With no answer
 * set the model counts as unavailable and generate returns null, as on a phone without it.
 */
package stubs.genai

import com.google.mlkit.genai.schema.guided.GenerableProvider

object OnDeviceModelStandIn {
    /** Plays the model: the prompt in, the answer as JSON of the schema's class out. */
    @Volatile
    var answer: ((prompt: String, schema: GenerableProvider) -> String?)? = null

    /** The model's answer to [prompt] in the shape [schema] describes, or null when no model. */
    fun generate(prompt: String, schema: GenerableProvider): String? = answer?.invoke(prompt, schema)
}
