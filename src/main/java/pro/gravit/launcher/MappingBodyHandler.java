/*
 * Turns an InputStream body handler into one that yields T. For each response it builds the
 * delegate's subscriber and maps the stream through the function with BodySubscribers.mapping.
 */
package pro.gravit.launcher;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.function.Function;

class MappingBodyHandler<T> implements HttpResponse.BodyHandler<T> {
    private final HttpResponse.BodyHandler<InputStream> delegate;
    private final Function<InputStream, T> mapper;
    MappingBodyHandler(final HttpResponse.BodyHandler<InputStream> handler, final Function<InputStream, T> mapper) {
        this.delegate = handler;
        this.mapper = mapper;
    }
    @Override
    public HttpResponse.BodySubscriber<T> apply(final HttpResponse.ResponseInfo responseInfo) {
        return HttpResponse.BodySubscribers.mapping(delegate.apply(responseInfo), mapper);
    }
}
