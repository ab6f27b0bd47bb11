// Stand-in for Entity Model Features' config (not the real one): the model ids EMF leaves alone.
package traben.entity_model_features.config;

import java.util.HashSet;
import java.util.Set;

public class EMFConfig {
    /** Model ids whose EMF models are disabled. */
    public Set<String> modelsNamesDisabled = new HashSet<>();
}
