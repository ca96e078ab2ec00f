package org.caltatia.hmcl.task;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.norvino.url.WebURL;

/** GETs a URL; the result is the body as UTF-8 text. */
public final class GetTask extends FetchTask<String> {

    public GetTask(WebURL url) {
        super(List.of(WebURL.toURI(url.href())));
    }

    @Override
    protected void receive(InputStream body) throws Exception {
        // The whole body is held in memory; byte sequences that are not valid UTF-8 are replaced,
        // not rejected.
        setResult(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }
}
