package melnevex.lib.ookbeeme.service;

/**
 * For replies whose payload shape is not needed; data stays untyped.
 */
@org.a.a.a.i(ignoreUnknown = true)
public class GenericResponse extends ApiResponse<Object> {

}
