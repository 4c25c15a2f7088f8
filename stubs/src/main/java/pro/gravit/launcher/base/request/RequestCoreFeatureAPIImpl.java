// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.base.request.auth.GetAvailabilityAuthRequest;
import pro.gravit.launcher.core.api.features.CoreFeatureAPI;
import pro.gravit.launcher.core.api.method.AuthMethod;

/** Stand-in for the launcher core API (the host that loads this runtime): the API calls, answered by requests through {@link Request#getRequestService()}. */
public class RequestCoreFeatureAPIImpl implements CoreFeatureAPI {
    @Override
    public CompletableFuture<List<AuthMethod>> getAuthMethods() {
        RequestService service = Request.getRequestService();
        if (service == null)
            return CompletableFuture.failedFuture(new RequestException(RequestException.CONNECTION_FAILED));
        return service.request(new GetAvailabilityAuthRequest())
                .thenApply(event -> event.list == null ? List.of() : List.copyOf(event.list));
    }
}
