/*
 * Re-emits an HTML page and replaces URL prefixes in selected tag attributes using the proxy's URL
 * maps. rewriteURL parses the input with htmlparser, which calls back visitTag, visitEndTag,
 * visitStringNode and visitRemarkNode; each of these prints its node into an in-memory buffer. The
 * buffer is copied to the real output only after the whole page has been visited. A meta
 * content-type tag switches the print encoding for the rest of the page.
 */
package com.beldatra.base.rpc.proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.visitors.NodeVisitor;

final class ProxyRewriter extends NodeVisitor {

	private Proxy proxy;

	private PrintStream out;

	private OutputStream stream;

	/**
	 * These attributes are checked on every tag whatever its name, so for example the value of an
	 * input is also rewritten if it starts with a mapped prefix.
	 */
	private static final String[] REWRITE_ATTRS = { "href", "src", "action",
			"value", "url" };

	protected ProxyRewriter(Proxy proxy, OutputStream stream, String charset)
			throws Exception {
		this.proxy = proxy;
		this.stream = stream;
		this.out = new PrintStream(stream, true, charset);
	}

	public static void rewriteURL(Proxy proxy, InputStream input,
			OutputStream output, String charset) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Parser parser = new Parser(new Lexer(new Page(input, charset)));
		ProxyRewriter rewriter = new ProxyRewriter(proxy, buffer, charset);
		// When the parser finds a meta charset that differs from the one it started with, it
		// throws EncodingChangeException; parsing then restarts from the beginning with the
		// detected encoding, and the partial output is dropped.
		try {
			parser.visitAllNodesWith(rewriter);
		} catch (EncodingChangeException e) {
			parser.reset();
			buffer.reset();
			rewriter = new ProxyRewriter(proxy, buffer, parser.getEncoding());
			parser.visitAllNodesWith(rewriter);
		}
		buffer.writeTo(output);
	}

	public void visitRemarkNode(Remark remarkNode) {
		out.print(remarkNode.toHtml());
	}

	public void visitStringNode(Text stringNode) {
		out.print(stringNode.toHtml());
	}

	/**
	 * Example: with a map from /app to /proxy/app, /app/x.js becomes /proxy/app/x.js. Null means
	 * that no prefix matched. Callers must only use this when hasUrlMap is true, because
	 * getUrlMaps returns null when no maps exist.
	 */
	private String newURL(String url) {
		List<Proxy.UrlMap> maps = proxy.getUrlMaps();
		for (Proxy.UrlMap map : maps) {
			if (url.startsWith(map.from)) {
				return map.to + url.substring(map.from.length());
			}
		}
		return null;
	}

	private void rewriteURL(Tag tag, String attrName) {
		String url = tag.getAttribute(attrName);
		if (url != null) {
			String newurl = newURL(url);
			if (newurl != null) {
				tag.setAttribute(attrName, newurl);
			}
		}
	}

	public void visitTag(Tag tag) {
		for (String attr : REWRITE_ATTRS) {
			rewriteURL(tag, attr);
		}
		// The tag is printed before its charset is applied, so the meta tag itself is still
		// written in the previous encoding.
		out.print(tag.toTagHtml());
		if (tag instanceof MetaTag) {
			MetaTag metaTag = (MetaTag) tag;
			setCharsetByMeta(metaTag);
		}
	}

	private void setCharsetByMeta(MetaTag metaTag) {
		if ("content-type".equalsIgnoreCase(metaTag.getHttpEquiv())) {
			String content = metaTag.getMetaContent();
			if (content != null) {
				// Splits on the literal charset=, so text/html; charset=UTF-8 yields UTF-8. An
				// encoding name that Java does not recognise leaves the current stream in place.
				String[] split = content.split("charset=");
				if (split.length == 2) {
					String charset = split[1];
					// Flushing first writes the bytes already printed in the old encoding before a
					// new PrintStream takes over the same underlying stream.
					out.flush();
					try {
						out = new PrintStream(stream, true, charset);
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
	}

	public void visitEndTag(Tag tag) {
		out.print(tag.toHtml());
	}
}
