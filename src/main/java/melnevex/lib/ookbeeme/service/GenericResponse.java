/*
 * An ApiResponse whose data is left untyped, as whatever Jackson produces.
 */
package melnevex.lib.ookbeeme.service;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class GenericResponse extends ApiResponse<Object> {

}
