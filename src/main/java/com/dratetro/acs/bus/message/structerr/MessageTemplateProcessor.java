/*
 * Compiles message templates with %{name} placeholders once and fills them with parameter maps on
 * demand. Each template is registered under its own text and parsed at once into a TemplateParser,
 * which splits it into ordered literal and placeholder tokens and records the placeholder names.
 * getParsedMessage later finds the parser by the same text and substitutes the values. The
 * constructor preloads the templates of the internal error definitions, so a lookup succeeds only
 * for preloaded text or text passed to addMessageTemplate, and cleanTemplates removes both kinds.
 */
package com.dratetro.acs.bus.message.structerr;

import com.dratetro.acs.bus.service.info.ErrorInfo;
import com.dratetro.acs.bus.service.info.ErrorInfoFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageTemplateProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(MessageTemplateProcessor.class);

    /**
     * Keyed by the full template text; adding the same text again replaces the parser with a
     * freshly parsed one.
     */
    private Map<String, TemplateParser> messageToParser = new HashMap<>();

    //*****************************************************************************************************************
    //*** Constructor
    //*****************************************************************************************************************

    public MessageTemplateProcessor() {
        Map<String, ErrorInfo> internalErrors = ErrorInfoFactory.getInternalErrors();
        for (ErrorInfo errorInfo : internalErrors.values()) {
            addMessageTemplate(errorInfo.getMessageTemplate());
        }
    }

    //*****************************************************************************************************************
    //*** Public methods
    //*****************************************************************************************************************

    public void addMessageTemplate(String messageTemplate) {
        if (messageTemplate == null) {
            LOG.warn("ErrorInfo must provide a messageTemplate. Service must fix error declaration.");
            return;
        }
        // Parsing happens here, so a template with "%{" but no later "}" throws
        // IllegalArgumentException from this call, and from the constructor if an internal
        // template is malformed.
        TemplateParser templateParser = new TemplateParser(messageTemplate);
        messageToParser.put(messageTemplate, templateParser);
    }

    public void cleanTemplates() {
        LOG.trace("Removing templates");
        messageToParser.clear();
    }

    public boolean hasTemplate(String messageTemplate) {
        return messageToParser.containsKey(messageTemplate);
    }

    public String getParsedMessage(String messageTemplate, Map<String, String> parameters) {
        // A null template gives an empty string without any check of the parameters.
        if (messageTemplate == null) {
            return "";
        }
        TemplateParser templateParser = messageToParser.get(messageTemplate);
        if (templateParser == null) {
            throw new IllegalArgumentException(String.format("Message template [%s] not found", messageTemplate));
        } else {
            return templateParser.getMessage(parameters);
        }
    }

    //*****************************************************************************************************************
    //*** Private classes
    //*****************************************************************************************************************


    private interface Token {

    }

    private class StringToken implements Token {
        private String value;

        private StringToken(String value) {
            this.value = value;
        }
    }

    private class ParameterToken implements Token {
        private String value;

        private ParameterToken(String value) {
            this.value = value;
        }
    }

    private class TemplateParser {

        private final String template;
        /**
         * Keyed by the sequence index assigned in getTokens, so iterating the keys replays the
         * tokens in template order; set to null once the template collapses to plain text.
         */
        private Map<Integer, Token> tokens = new TreeMap<>();
        /**
         * Non-null only for a template that is a single plain-text token; getMessage then returns
         * it and ignores params, even null ones.
         */
        private String parsedMessage;
        /**
         * Read cursor shared by nextToken and the two token readers; each reader leaves it just
         * past what it consumed.
         */
        private int pos = 0;
        private final Set<String> paramNames = new HashSet<>();


        private TemplateParser(String messageTemplate) {
            this.template = messageTemplate;
            getTokens(this.template);
        }

        /**
         * Example: template "Hi %{name}!" with params {name=Bo} produces "Hi Bo!". An empty
         * template parses to no tokens, so it still needs a non-null, empty map and yields an
         * empty string.
         */
        public String getMessage(Map<String, String> params) {
            if (parsedMessage != null) {
                return parsedMessage;
            }
            if (params == null) {
                LOG.error("Parameters not passed for template message {}", template);
                throw new IllegalArgumentException(String.format("Parameters not passed for template message [%s]", template));
            }
            // The keys must be exactly the placeholder names, so "%{a} %{a}" needs a map holding
            // only "a".
            if (!params.keySet().equals(paramNames)) {
                LOG.error("Passed parameters [{}] differ from parameters in template [{}]", params, template);
                throw new IllegalArgumentException(String.format("Passed parameters [%s] differ from parameters in template [%s]", params, template));
            }

            StringBuilder builder = new StringBuilder();
            for (Integer ind : tokens.keySet()) {
                Token token = tokens.get(ind);
                if (token instanceof ParameterToken) {
                    // A key mapped to null appends the text "null", as StringBuilder does for a
                    // null String.
                    builder.append(params.get(((ParameterToken) token).value));
                } else if (token instanceof StringToken) {
                    builder.append(((StringToken) token).value);
                }
            }

            return builder.toString();
        }

        private void getTokens(String str) {
            if (str == null) {
                this.parsedMessage = "";
                this.tokens = null;
                return;
            }

            int tokenIndex = 0;
            // Each pass consumes at least one character, because a string token is read only when
            // pos is not at "%{", so the loop always ends.
            while (pos < str.length()) {
                tokens.put(tokenIndex++, nextToken(str));
            }
            // A template without placeholders, such as "Disk full", becomes one string token and
            // is cached as the final text; a template made only of "%{a}" is a parameter token and
            // is not cached.
            if (tokens.size() == 1 && tokens.get(0) instanceof StringToken) {
                parsedMessage = ((StringToken) tokens.get(0)).value;
                tokens = null;
            }
        }

        private Token nextToken(String str) {
            char c1 = str.charAt(pos);
            // Zero is used when pos is the last character, so a trailing '%' is read as text
            // instead of indexing past the end.
            char c2 = (pos + 1 < str.length()) ? str.charAt(pos + 1) : 0;

            Token token;
            if (c1 == '%' && c2 == '{') {
                token = getParameterToken(str);
                // Names go into a set, so a placeholder used twice counts once toward the key
                // check in getMessage.
                paramNames.add(((ParameterToken) token).value);
            } else {
                token = getStringToken(str);
            }
            return token;
        }

        private Token getStringToken(String str) {
            // Text runs up to the next "%{" or the end of the template; a '%' or '{' that doesn't
            // form "%{" stays literal.
            int index = str.indexOf("%{", pos);
            if (index == -1){
                index = str.length();
            }

            String value = str.substring(pos, index);
            pos = index;
            return new StringToken(value);
        }

        private Token getParameterToken(String str) {
            // The name ends at the first '}' after pos, so "%{}" gives an empty name and "%{a"
            // with no closing brace throws.
            int index = str.indexOf('}', pos);
            if (index == -1) {
                LOG.error("Invalid message template {}", str);
                throw new IllegalArgumentException(String.format("Invalid message template [%s]", str));
            }
            String value = str.substring(pos + 2, index);
            pos = index + 1;
            return new ParameterToken(value);
        }
    }



}
