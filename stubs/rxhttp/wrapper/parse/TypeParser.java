// Stand-in for RxHttp's TypeParser (rxhttp library, not served): a parser that keeps the types it reads into.
package rxhttp.wrapper.parse;

import java.lang.reflect.Type;

public abstract class TypeParser<T> implements Parser<T> {
    protected Type[] types;

    protected TypeParser() {
    }

    public TypeParser(Type... types) {
        this.types = types;
    }
}
