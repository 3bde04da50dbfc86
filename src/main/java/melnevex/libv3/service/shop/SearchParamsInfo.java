/*
 * A mutable holder for a search keyword and paging window, which Jackson writes as "keyword",
 * "length" and "start". It has setters but no getters. Until set, start and length are 0 and
 * keyword is null.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchParamsInfo  implements Serializable{
    private static final long serialVersionUID = -7996787623235588079L;
    @JsonProperty("keyword") private  String _keyword ;
    @JsonProperty("length") private int _length ;
    @JsonProperty("start") private  int  _start  ;


    public void setStart(int _start) {
        this._start = _start;
    }
    public void setLength(int _length) {

        this._length =_length  ;
    }
    public void setKeyword(String _keyword) {

        this._keyword = _keyword ;
    }
}
