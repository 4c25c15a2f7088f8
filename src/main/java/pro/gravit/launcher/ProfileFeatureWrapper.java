/*
 * Wraps another ProfileFeatureAPI. Profile listing and profile switching pass straight through,
 * and update info is post-processed. After the inner fetch completes, withP2pUrl gathers each
 * hashed file entry that has a hash and no url, picks a per-profile cache directory, and asks the
 * P2pUpdater for a peer address. It gives the updater a callback that downloads over HTTP from the
 * original update URL. A found address replaces the result with a P2pUpdateInfo built around this
 * wrapper. If no address is found, or on any error, the original info is returned.
 */
package pro.gravit.launcher;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;

/**
 * Декоратор над {@link ProfileFeatureAPI}: делегирует вызовы базовой реализации,
 * а в {@link #fetchUpdateInfo(String)} пытается подставить P2P-адрес обновления.
 *
 * <p>Любой сбой P2P <b>не</b> пробрасывается наружу — обёртка возвращает оригинальный
 * {@code UpdateInfo}.</p>
 */
final class ProfileFeatureWrapper implements ProfileFeatureAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileFeatureWrapper.class);

    final ProfileFeatureAPI api;
    private final P2pUpdater p2pUpdater;

    ProfileFeatureWrapper(final ProfileFeatureAPI api, final P2pUpdater p2pUpdater) {
        this.api = api;
        this.p2pUpdater = p2pUpdater;
    }

    @Override
    public CompletableFuture<List<ClientProfile>> getProfiles() {
        return api.getProfiles();
    }

    @Override
    public CompletableFuture<ClientProfile> changeCurrentProfile(final ClientProfile request) {
        return api.changeCurrentProfile(request);
    }

    @Override
    public CompletableFuture<UpdateInfo> fetchUpdateInfo(final String profileId) {
        // If the inner future fails, thenApply skips withP2pUrl and the exception propagates
        // unchanged.
        return api.fetchUpdateInfo(profileId).thenApply(ui -> withP2pUrl(profileId, ui));
    }

    // --- P2P augmentation ---

    private UpdateInfo withP2pUrl(final String profileId, final UpdateInfo info) {
        try {
            // Without a URL and a file tree there is nothing to augment, so such info is returned
            // as is.
            if (info == null || info.getUrl() == null || info.getUrl().isEmpty() || info.getHashedDir() == null) {
                return info;
            }
            // An unparsable URL throws URISyntaxException, and the outer catch turns that into a
            // fallback to the original info.
            final URI httpOrigin = new URI(info.getUrl());
            final Map<String, HashedFile> required = collectFiles(info.getHashedDir());
            final Path dir = resolveDir(profileId);
            final String peerUrl = p2pUpdater.resolvePeerUrl(
                    profileId,
                    required,
                    realRel -> {
                        try {
                            return P2pDownloader.download(httpOrigin, realRel);
                        } catch (Exception e) {
                            // The callback cannot throw checked exceptions, so download failures
                            // are rethrown unchecked with the cause wrapped inside.
                            throw new IllegalArgumentException(e);
                        }
                    },
                    dir
            );
            if (peerUrl == null) return info;
            // Подменяем ответ обёрткой с P2P-адресом.
            return new P2pUpdateInfo(this, info.getHashedDir(), peerUrl);
        } catch (Throwable e) {
            // Passing e as the last argument makes SLF4J log the stack trace along with the
            // message.
            LOGGER.debug("P2P: keeping original update URL for {}", profileId, e);
            return info;
        }
    }

    private static Path resolveDir(final String profileId) {
        try {
            final Path cacheRoot = LauncherPaths.p2pDir;
            // A missing cache root yields a null directory, which is still passed on to
            // resolvePeerUrl.
            if (cacheRoot == null) return null;
            return cacheRoot.resolve(profileId);
        } catch (Throwable ignore) {
            // A profile id that cannot form a valid path also yields null instead of failing the
            // lookup.
            return null;
        }
    }

    static Map<String, HashedFile> collectFiles(final HashedDir root) {
        final Map<String, HashedFile> out = new HashMap<>();
        // Map keys are the qualified paths that walk reports, starting from the root "/".
        root.walk("/", (relQualified, name, file) -> {
            // Only plain file entries qualify. Other entry types are passed over and the walk
            // continues.
            if (file.getType() == HashedEntryType.FILE && file instanceof HashedFileEntry hf) {
                // Пропускаем записи-ссылки и записи без хеша.
                if (hf.url != null || hf.getHash() == null) {
                    return VisitResult.CONTINUE;
                }
                out.put(relQualified, new HashedFile(relQualified, hf.getHash(), hf.size));
            }
            return VisitResult.CONTINUE;
        });
        return out;
    }

}
