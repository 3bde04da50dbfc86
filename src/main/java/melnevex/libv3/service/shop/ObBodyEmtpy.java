/*
 * Has no fields, so any JSON object reads into it with every key dropped.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ObBodyEmtpy
{
}
