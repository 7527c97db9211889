/*
 * Walks a tree-sitter tree depth-first, filling lists of symbols and calls in source order; an
 * instance serves one `run`. `visit` passes the enclosing names, owner, whether it is directly in
 * a type, and the current caller id down the recursion. At each type or callable it records a
 * ParsedSymbol, and for a callable it collects blocks through `statements` and `block`. All text
 * is cut from the byte array by node offsets.
 */
package com.altatix.sourceparser

import org.treesitter.TSNode

/** One walk over a file's tree: its symbols, their blocks and its calls, in source order. */
internal class SourceWalk(private val path: String, private val language: Language, private val bytes: ByteArray) {
    private val symbols = ArrayList<ParsedSymbol>()
    private val calls = ArrayList<ParsedCall>()
    /**
     * Counts how often each base id was seen, so repeated declarations get numbered ids.
     */
    private val seen = HashMap<String, Int>()

    /** The symbols and calls under [root]. */
    fun run(root: TSNode): ParsedSource {
        // The root starts with no names, owner or caller, so calls made outside any callable body
        // are dropped.
        visit(root, emptyList(), null, false, null)
        return ParsedSource(symbols, calls)
    }

    // names: the enclosing types' and functions' names; inType: the innermost of them is a type; caller: the
    // innermost callable whose body this is.
    private fun visit(node: TSNode, names: List<String>, owner: String?, inType: Boolean, caller: String?) {
        // A Python function_definition directly in a class becomes "method"; one nested in a
        // function stays "function", because inType is false there.
        val kind = TYPES[node.type] ?: CALLABLES[node.type]?.let { if (it == "function" && inType) "method" else it }
        if (kind == null) {
            // Non-declaration nodes are checked for calls, then their children are visited in the
            // same context.
            call(node, caller)
            kids(node).forEach { visit(it, names, owner, inType, caller) }
            return
        }
        val callable = node.type in CALLABLES
        val name = text(node.field("name"))
        val qualified = (names + name).joinToString(".")
        val base = "$path#$qualified#$kind"
        // merge returns the new count. The first "a.py#C.f#method" keeps that id, and a second
        // declaration with the same base gets "a.py#C.f#method#2".
        val n = seen.merge(base, 1, Int::plus)!!
        val id = if (n == 1) base else "$base#$n"
        // A Python decorator belongs to its declaration, as a Java annotation does.
        val decl = node.parent.takeIf { it.type == "decorated_definition" } ?: node
        val body = node.field("body")
        // The signature runs from the declaration's start, decorators included, to the body. A
        // declaration with no body, such as an abstract method, uses its whole text.
        val signature = if (body.isNull) text(decl) else String(bytes, decl.startByte, body.startByte - decl.startByte)
        val blocks = ArrayList<ParsedBlock>()
        if (callable) {
            // The entry block spans the whole declaration, and its title is the bare name.
            blocks += ParsedBlock("entry", line(decl), endLine(decl), name, firstLine(decl))
            if (!body.isNull) statements(body, blocks)
        }
        symbols += ParsedSymbol(id, name, qualified, kind, owner, line(decl), endLine(decl), signature.trim(), callable, blocks)
        for (child in kids(node)) {
            val inBody = callable && TSNode.eq(child, body)
            // Inside a callable the owner stays the same, while inside a type it becomes the
            // type's name. Only the body child gets this symbol as caller; other children, such as
            // parameters, keep the outer caller.
            visit(child, names + name, if (callable) owner else name, !callable, if (inBody) id else caller)
        }
    }

    private fun call(n: TSNode, caller: String?) {
        // No enclosing callable body means the call is not recorded.
        if (caller == null) return
        // Python `obj.m()` gives receiver "obj" and name "m", `f()` gives null and "f", and Java
        // `new Box<T>()` gives name "Box".
        val (receiver, name) = when (n.type) {
            "call" -> n.field("function").let { f ->
                if (f.type == "attribute") text(f.field("object")) to text(f.field("attribute")) else null to text(f)
            }
            "method_invocation" -> n.field("object").let { if (it.isNull) null else text(it) } to text(n.field("name"))
            "object_creation_expression" -> null to text(n.field("type")).substringBefore('<')
            else -> return
        }
        calls += ParsedCall(caller, line(n), receiver, name)
    }

    // Every statement under node, nested ones included, but none inside a nested function, class or lambda, nor
    // inside a one-line block (`if x: return y`): what such a block holds is part of its own line.
    private fun statements(node: TSNode, out: MutableList<ParsedBlock>) {
        for (child in kids(node)) {
            // Lambdas and anonymous class bodies yield no blocks, though `visit` still records the
            // calls inside them.
            if (child.type in OPAQUE) continue
            val block = block(child)?.also(out::add)
            // Recurses into everything except nested declarations and one-line blocks. Nodes that
            // yield no block, such as a `{}` body or an else-if, are still searched. For example,
            // `if x: return y` on one line gives only the If block.
            if (child.type !in NESTED && (block == null || block.endLine > block.line)) statements(child, out)
        }
    }

    private fun block(n: TSNode): ParsedBlock? {
        // An else-if returns null, so its statements are collected under the outer if's walk and
        // it gets no block of its own.
        val (kind, title) = when (n.type) {
            // A Java `else if` is an arm of the outer if, as a Python elif is.
            "if_statement" -> if (elseIf(n)) return null else "branch" to "If ${condition(n)}"
            "match_statement" -> "branch" to "Match ${between(n, "match", ":")}"
            "switch_expression" -> "branch" to "Match ${condition(n)}"
            "case_clause" -> "branch" to "Case ${between(n, "case", ":")}"
            "switch_block_statement_group", "switch_rule" ->
                "branch" to "Case " + kids(n).filter { it.type == "switch_label" }.joinToString(", ") { text(it).removePrefix("case").trim() }
            "try_statement", "try_with_resources_statement" -> "branch" to "Try"
            "for_statement", "enhanced_for_statement" ->
                "loop" to "For " + if (language == Language.JAVA) between(n, "(", ")") else between(n, "for", ":")
            "while_statement", "do_statement" -> "loop" to "While ${condition(n)}"
            "return_statement" -> "return" to "Return"
            "throw_statement" -> "throw" to "Throw"
            "raise_statement" -> "throw" to "Raise"
            "labeled_statement" -> return null
            // A Java for's init declaration is part of its header.
            "local_variable_declaration" -> if (TSNode.eq(n.parent.field("init"), n)) return null else "statement" to text(n)
            else -> if (n.type.endsWith("_statement") || n.type in STATEMENTS) "statement" to text(n) else return null
        }
        // Whitespace runs in the title collapse to one space, and the title is trimmed and cut to
        // 60 characters.
        return ParsedBlock(kind, line(n), endLine(n), title.replace(SPACE, " ").trim().take(60), firstLine(n))
    }

    /**
     * True when this if is the `alternative` field of its parent if.
     */
    private fun elseIf(n: TSNode) = n.parent.type == "if_statement" && TSNode.eq(n.parent.field("alternative"), n)

    /**
     * Java's `(x > 1)` loses its outer parentheses; Python's `x > 1` is kept as is.
     */
    private fun condition(n: TSNode) =
        n.field("condition").let { if (it.type == "parenthesized_expression") text(it).removeSurrounding("(", ")") else text(it) }

    // The text between n's first child of type open and its last child of type close.
    private fun between(n: TSNode, open: String, close: String): String {
        // For Java `for (int i = 0; i < n; i++)` this gives the text inside the outer parentheses.
        val from = kids(n).first { it.type == open }.endByte
        return String(bytes, from, kids(n).last { it.type == close }.startByte - from)
    }

    private fun TSNode.field(name: String): TSNode = getChildByFieldName(name)

    private fun kids(n: TSNode) = (0 until n.childCount).map(n::getChild)

    private fun text(n: TSNode) = String(bytes, n.startByte, n.endByte - n.startByte)

    private fun firstLine(n: TSNode) = text(n).substringBefore('\n').trim()

    /**
     * Tree-sitter rows are 0-based, while the lines here are 1-based.
     */
    private fun line(n: TSNode) = n.startPoint.row + 1

    private fun endLine(n: TSNode) = n.endPoint.row + 1

    private companion object {
        /**
         * Node types from both grammars map to one kind vocabulary.
         */
        val TYPES = mapOf(
            "class_definition" to "class",
            "class_declaration" to "class",
            "interface_declaration" to "interface",
            "enum_declaration" to "enum",
            "record_declaration" to "record",
        )
        val CALLABLES = mapOf(
            "function_definition" to "function",
            "method_declaration" to "method",
            "constructor_declaration" to "constructor",
            "compact_constructor_declaration" to "constructor",
        )

        /** Statements that get a block of their own but none for what they hold. */
        val NESTED = TYPES.keys + CALLABLES.keys + "decorated_definition"

        /** Statements whose node type does not end in `_statement`. */
        val STATEMENTS = NESTED + "explicit_constructor_invocation"

        /** Lambdas and anonymous class bodies: no blocks inside. */
        val OPAQUE = setOf("lambda", "lambda_expression", "class_body")
        /**
         * Matches any run of whitespace, newlines included, for folding titles.
         */
        val SPACE = Regex("\\s+")
    }
}
