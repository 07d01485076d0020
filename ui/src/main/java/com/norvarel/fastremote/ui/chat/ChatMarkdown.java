/*
 * Converts Markdown into a flat list of styled blocks, each holding cells of runs, using a
 * commonmark parser with tables and strikethrough. parse walks the block tree through blocks,
 * which hands lists, tables and code to their own methods. inline flattens paragraph-like nodes
 * into runs carrying space-separated style tokens and a link target. Most blocks go through add,
 * which splits long text into pieces of at most 2048 chars and marks later pieces "continuation",
 * so ChatDocument joins them without a newline. Interrupting the thread aborts the walk with
 * CancellationException.
 */
package com.norvarel.fastremote.ui.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.LinkReferenceDefinition;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public final class ChatMarkdown {
    /**
     * Takes code text and the first word of the fence info string and returns runs whose text may
     * contain newlines. The default returns the whole text as one "code" run.
     */
    private final BiFunction<String,String,List<ChatDocument.Run>> highlighter;
    public record Block(String style, List<ChatDocument.Cell> cells, Optional<ChatDocument.CodeSnippet> code) { public Block { cells = List.copyOf(cells); code = Objects.requireNonNull(code); } public Block(String style, List<ChatDocument.Cell> cells) { this(style, cells, Optional.empty()); } }
    public ChatMarkdown() { this((text, language) -> List.of(new ChatDocument.Run(text, "code", ""))); }
    public ChatMarkdown(BiFunction<String,String,List<ChatDocument.Run>> highlighter) { this.highlighter = Objects.requireNonNull(highlighter); }
    private final Parser parser = Parser.builder().maxOpenBlockParsers(64).maxInlineNesting(64).extensions(List.of(TablesExtension.builder().maxCells(8192).build(), StrikethroughExtension.create())).build();

    /**
     * If parsing throws IllegalArgumentException or yields more than 2048 blocks, the whole
     * markdown becomes plain unstyled text, still split by add. The result is never empty: empty
     * output becomes one block with an empty cell.
     */
    public List<Block> parse(String markdown) { ArrayList<Block> result=new ArrayList<>(); try{blocks(parser.parse(markdown),"",result);}catch(IllegalArgumentException invalid){result.clear();add(result,"",List.of(new ChatDocument.Run(markdown)));} if(result.size()>2048){result.clear();add(result,"",List.of(new ChatDocument.Run(markdown)));} if(result.isEmpty())result.add(new Block("",List.of(ChatDocument.Cell.text("")))); return List.copyOf(result); }
    /**
     * inherited is the style for paragraphs and HTML blocks: "quote" inside block quotes and
     * "list" inside list items. A quote inside a list replaces "list" instead of combining with
     * it. Headings ignore it. Unknown container nodes are walked with the same style. The
     * interrupt check does not clear the thread's flag.
     */
    private void blocks(Node parent,String inherited,List<Block> out){for(Node n=parent.getFirstChild();n!=null;n=n.getNext()){if(Thread.currentThread().isInterrupted())throw new CancellationException();switch(n){case Heading h->add(out,"heading heading-"+h.getLevel(),inline(n));case Paragraph p->add(out,inherited,inline(p));case FencedCodeBlock c->code(out,c.getLiteral(),c.getInfo());case IndentedCodeBlock c->code(out,c.getLiteral(),"");case BlockQuote q->blocks(q,"quote",out);case BulletList l->list(l,false,1,out);case OrderedList l->list(l,true,l.getMarkerStartNumber(),out);case ThematicBreak ignored->out.add(new Block("rule",List.of(ChatDocument.Cell.text("―"))));case HtmlBlock h->add(out,inherited,List.of(new ChatDocument.Run(h.getLiteral())));case TableBlock table->table(table,out);case LinkReferenceDefinition ignored->{}default->blocks(n,inherited,out);}}}
    /**
     * Empty items are skipped and do not use a number. An item starting with a code block gets no
     * marker but still advances the number. The marker is added to the first cell of the first
     * child block only; an item starting with a table gets the marker on a row of its own.
     */
    private void list(Node list,boolean ordered,int number,List<Block> out){for(Node item=list.getFirstChild();item!=null;item=item.getNext()){ArrayList<Block> children=new ArrayList<>();blocks(item,"list",children);if(children.isEmpty())continue;Block first=children.getFirst();ArrayList<ChatDocument.Run> runs=new ArrayList<>();if(first.code().isPresent()){out.addAll(children);if(ordered)number++;continue;}runs.add(new ChatDocument.Run(ordered?number++ +". ":"• "));if(first.style().startsWith("table")){add(out,"list",runs);out.addAll(children);continue;}runs.addAll(first.cells().getFirst().runs());add(out,"list",runs);out.addAll(children.subList(1,children.size()));}}
    /**
     * Head and body rows are emitted in order, and a head row is styled "table table-head". A row
     * with more than 32 cells, or any cell over 2048 chars, becomes one tab-separated "table"
     * block split by add and loses its cell structure. Rows without cells are dropped.
     */
    private void table(Node table,List<Block> out){for(Node section=table.getFirstChild();section!=null;section=section.getNext())for(Node row=section.getFirstChild();row!=null;row=row.getNext()){ArrayList<ChatDocument.Cell> cells=new ArrayList<>();for(Node cell=row.getFirstChild();cell!=null;cell=cell.getNext())cells.add(new ChatDocument.Cell(inline(cell)));if(cells.stream().anyMatch(c->c.text().length()>2048)||cells.size()>32){ArrayList<ChatDocument.Run> plain=new ArrayList<>();for(int i=0;i<cells.size();i++){if(i>0)plain.add(new ChatDocument.Run("\t"));plain.addAll(cells.get(i).runs());}add(out,"table",plain);continue;}if(!cells.isEmpty())out.add(new Block(section instanceof TableHead?"table table-head":"table",cells));}}
    /**
     * The label is the first word of the info string cut to 32 chars, while the highlighter gets
     * the uncut word. One trailing newline is removed before highlighting, but the snippet keeps
     * the original text. Each newline in a run starts a new "code" block: runs "a\nb" then "c"
     * give lines "a" and "bc". Run links are dropped. Every block added here is then restyled: the
     * first gets " code-first" and the only snippet, the last " code-last", and a single block
     * gets both.
     */
    private void code(List<Block> out,String text,String language){int first=out.size();String label=language.strip().split("\\s+",2)[0];if(label.length()>32)label=label.substring(0,32);String code=text.endsWith("\n")?text.substring(0,text.length()-1):text;ArrayList<ChatDocument.Run> line=new ArrayList<>();for(ChatDocument.Run run:highlighter.apply(code,language.strip().split("\\s+",2)[0])){String[] parts=run.text().split("\n",-1);for(int i=0;i<parts.length;i++){if(i>0){add(out,"code",line);line=new ArrayList<>();}line.add(new ChatDocument.Run(parts[i],run.style(),""));}}add(out,"code",line);for(int i=first;i<out.size();i++){Block block=out.get(i);out.set(i,new Block(block.style()+(i==first?" code-first":"")+(i==out.size()-1?" code-last":""),block.cells(),i==first?Optional.of(new ChatDocument.CodeSnippet(label,text)):Optional.empty()));}}
    private List<ChatDocument.Run> inline(Node node){ArrayList<ChatDocument.Run> runs=new ArrayList<>();inline(node,"","",runs);return runs;}
    /**
     * Style tokens build up with a leading space, so bold inside italic gives " italic bold". A
     * link's destination reaches every nested run. An image keeps its alt text but clears any
     * enclosing link. Soft breaks become a space, hard breaks a newline, and inline HTML stays
     * literal.
     */
    private void inline(Node parent,String style,String link,List<ChatDocument.Run> out){for(Node n=parent.getFirstChild();n!=null;n=n.getNext())switch(n){case Text t->out.add(new ChatDocument.Run(t.getLiteral(),style,link));case Code c->out.add(new ChatDocument.Run(c.getLiteral(),style+" inline-code",link));case SoftLineBreak ignored->out.add(new ChatDocument.Run(" ",style,link));case HardLineBreak ignored->out.add(new ChatDocument.Run("\n",style,link));case Emphasis ignored->inline(n,style+" italic",link,out);case StrongEmphasis ignored->inline(n,style+" bold",link,out);case Strikethrough ignored->inline(n,style+" strike",link,out);case Link l->inline(n,style+" link",l.getDestination(),out);case Image ignored->inline(n,style,"",out);case HtmlInline h->out.add(new ChatDocument.Run(h.getLiteral(),style,link));default->inline(n,style,link,out);}}
    /**
     * Flushes the current block once it holds at least 2047 chars, so no piece exceeds 2048. A cut
     * never falls just after a high surrogate, which keeps surrogate pairs together. Pieces after
     * the first get " continuation". Example: one 5000-char run gives pieces of 2048, 2048 and
     * 904. Empty runs, or runs of only empty text, still add one block with an empty cell.
     */
    private static void add(List<Block> out,String style,List<ChatDocument.Run> runs){ArrayList<ChatDocument.Run> part=new ArrayList<>();int length=0;boolean continued=false;for(ChatDocument.Run run:runs){int start=0;while(start<run.text().length()){int end=Math.min(run.text().length(),start+2048-length);if(end<run.text().length()&&Character.isHighSurrogate(run.text().charAt(end-1)))end--;if(end==start){out.add(new Block(style+(continued?" continuation":""),List.of(new ChatDocument.Cell(part))));continued=true;part=new ArrayList<>();length=0;continue;}String text=run.text().substring(start,end);part.add(new ChatDocument.Run(text,run.style(),run.link()));length+=text.length();start=end;if(length>=2047){out.add(new Block(style+(continued?" continuation":""),List.of(new ChatDocument.Cell(part))));continued=true;part=new ArrayList<>();length=0;}}}if(!part.isEmpty()||runs.isEmpty()||runs.stream().allMatch(r->r.text().isEmpty()))out.add(new Block(style+(continued?" continuation":""),List.of(new ChatDocument.Cell(part))));}
}
