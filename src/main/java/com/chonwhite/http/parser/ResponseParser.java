package com.chonwhite.http.parser;

/**
 * Turns the decoded body of a reply into its result. Runs on the network thread; an exception
 * means the body could not be read and the request fails.
 */
public interface ResponseParser<R> {

    R parse(String body) throws Exception;
}
