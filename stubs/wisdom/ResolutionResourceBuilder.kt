// Stand-in for the formula library's builder that a caller's `functions` receives. No member of
// it is called by this project: the document editor creates one and hands it to `functions`.
package wisdom

class ResolutionResourceBuilder
